package com.garmera.engine.water;

/**
 * Classes for a body of water, ordered from the smallest granular body (PUDDLE) to the deepest ocean
 * (DEEP_OCEAN). The id equals the ordinal.
 */
public enum WaterClass {
    /**
     * The id must equal the ordinal, because byId indexes values() with it.
     */
    PUDDLE(0),
    /** Granular: small contiguous patch. */
    POND(1),
    /** Granular: wider but bounded. */
    LAKE(2),
    RIVER(3),
    /** Ocean water over a shallow shelf (small seas / coastal). */
    SMALL_SEA(4),
    /** Ocean water over a mid-depth floor. */
    OCEAN(5),
    /** Deep ocean basin / trench. */
    DEEP_OCEAN(6);

    /**
     * Must equal the number of constants; oceanness divides by COUNT - 1 = 6.
     */
    public static final int COUNT = 7;

    public final int id;

    WaterClass(int id) { this.id = id; }

    /** Class for the given id, PUDDLE for an out-of-range id. */
    public static WaterClass byId(int id) {
        WaterClass[] all = values();
        // Negative ids and ids of 7 or more both fall back to PUDDLE.
        return (id >= 0 && id < all.length) ? all[id] : PUDDLE;
    }

    /** True for any open-ocean class. */
    public boolean isOceanic() { return this.id >= SMALL_SEA.id; }

    /** Oceanness 0..1 for this class: id / 6, from 0 for PUDDLE to 1 for DEEP_OCEAN. */
    public float oceanness() { return this.id / (float) (COUNT - 1); }
}
