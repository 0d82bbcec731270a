// Stand-in for Fabric API (no registry serves it): where a client command sends its replies; the
// host implements it (e.g. printing or collecting the lines).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    void sendFeedback(Component message);

    void sendError(Component message);
}
