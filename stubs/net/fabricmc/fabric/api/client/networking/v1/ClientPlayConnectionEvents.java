// Stand-in for Fabric API (no registry serves it): the client's disconnect event, fired by the host.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    public static final Event<Disconnect> DISCONNECT = Event.create(ls -> (h, c) -> ls.forEach(l -> l.onPlayDisconnect(h, c)));

    @FunctionalInterface public interface Disconnect { void onPlayDisconnect(Object handler, Minecraft client); }
}
