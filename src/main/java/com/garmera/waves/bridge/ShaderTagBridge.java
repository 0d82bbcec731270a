package com.garmera.waves.bridge;

import com.garmera.waves.api.PlunderWaterData;

/**
 * Per-thread handoff of the current fluid block's tag between the code that assigns it and the code
 * that writes it into the vertices.
 */
public final class ShaderTagBridge {

    /** Per-thread holder; a single-element int array so the tag can be read/written without boxing. */
    private static final ThreadLocal<int[]> CURRENT = ThreadLocal.withInitial(() -> new int[]{PlunderWaterData.NO_TAG});

    private ShaderTagBridge() {}

    /** Stash the tag for the block currently being emitted. */
    public static void set(int tag) {
        // Each thread has its own slot, so concurrent meshing threads never see each other's tag.
        CURRENT.get()[0] = tag;
    }

    /** The tag for the block currently being emitted, or -1 if none. */
    public static int get() {
        return CURRENT.get()[0];
    }

    /** Reset to "none" after the block is emitted. */
    public static void clear() {
        // This restores the initial -1. Without it, the next block emitted on this thread would
        // inherit the stale tag.
        CURRENT.get()[0] = PlunderWaterData.NO_TAG;
    }
}
