// Stand-in for Fabric API (no registry serves it): client chunk load and unload, fired by the host.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ClientChunkEvents {
    private ClientChunkEvents() {}

    public static final Event<Load> CHUNK_LOAD = Event.create(ls -> (w, c) -> ls.forEach(l -> l.onChunkLoad(w, c)));
    public static final Event<Unload> CHUNK_UNLOAD = Event.create(ls -> (w, c) -> ls.forEach(l -> l.onChunkUnload(w, c)));

    @FunctionalInterface public interface Load { void onChunkLoad(ClientLevel world, LevelChunk chunk); }
    @FunctionalInterface public interface Unload { void onChunkUnload(ClientLevel world, LevelChunk chunk); }
}
