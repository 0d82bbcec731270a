// Stand-in for Fabric API (no registry serves it): an entity joining the client level, fired by the host.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

public final class ClientEntityEvents {
    private ClientEntityEvents() {}

    public static final Event<Load> ENTITY_LOAD = Event.create(ls -> (e, w) -> ls.forEach(l -> l.onLoad(e, w)));

    @FunctionalInterface public interface Load { void onLoad(Entity entity, ClientLevel world); }
}
