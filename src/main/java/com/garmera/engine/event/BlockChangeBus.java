package com.garmera.engine.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Tells subscribers that a block changed in a chunk. */
public final class BlockChangeBus {

    /** Receives the chunk of a changed block. */
    @FunctionalInterface
    public interface Listener {
        void onBlockChanged(int chunkX, int chunkZ);
    }

    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private BlockChangeBus() {}

    public static void subscribe(Listener listener) {
        LISTENERS.add(listener);
    }

    /** Calls every subscriber, in subscription order. */
    public static void publish(int chunkX, int chunkZ) {
        for (Listener l : LISTENERS) l.onBlockChanged(chunkX, chunkZ);
    }
}
