package com.garmera.grass;

/**
 * Procedural blade height buckets.
 */
public final class BladeMetrics {
    private BladeMetrics() {}

    /** Short bucket range. */
    public static final float SHORT_MIN = 0.5f;
    public static final float SHORT_MAX = 1.0f;

    /** Tall bucket range. */
    public static final float TALL_MIN = 1.2f;
    public static final float TALL_MAX = 2.0f;
}
