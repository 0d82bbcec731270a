// Stand-in for Fabric API (no registry serves it): fired once by the host with the client command
// dispatcher, so each mod adds its command tree.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT =
            Event.create(ls -> (dispatcher, registryAccess) -> ls.forEach(l -> l.register(dispatcher, registryAccess)));

    /** registryAccess is unused by the mod's commands; the host may pass null. */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
