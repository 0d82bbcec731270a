package com.garmera.engine.occupancy;

/**
 * The region {@link OccupancyField} covers around the player: {@link #applyRegion(int)} blocks
 * out on each horizontal side, {@link #HALF_HEIGHT} blocks up and down.
 */
public final class OccupancySystem {
    private OccupancySystem() {}

    /** Vertical reach above and below the player. */
    public static final int HALF_HEIGHT = 64;
    /** Smallest horizontal reach. */
    private static final int MIN_EXTENT = 16;

    private static volatile int extent = 96;

    /** Sets the horizontal reach in blocks (at least 16); cells outside it read unknown. */
    public static void applyRegion(int extent) {
        OccupancySystem.extent = Math.max(MIN_EXTENT, extent);
    }

    /** The horizontal reach in blocks. */
    public static int extent() {
        return extent;
    }
}
