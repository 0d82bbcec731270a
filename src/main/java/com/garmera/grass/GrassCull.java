package com.garmera.grass;

/**
 * Gradual keep-by-coverage culling. The keep rate holds at full density out to
 * {@code 0.5 * radius}, then falls linearly to {@code 0.4} at {@code radius} and stays
 * there beyond it:
 * <ul>
 *   <li>full density ({@code keep = 1}) out to {@code 0.5 * radius};</li>
 *   <li>between {@code 0.5 * radius} and {@code radius}, {@code keep = 1 - 0.6 * t},
 *       reaching {@code 0.4} at {@code t = 1}.</li>
 * </ul>
 *
 * <p>A non-positive radius keeps everything.
 */
public final class GrassCull {

    private GrassCull() {}

    /** Near keep distance. */
    public static final float NEAR_KEEP = 5.0f;

    /** Distance, as a fraction of {@code radius}, where the fade begins. */
    public static final float LOD_START = 0.50f;
    /** Keep rate at the outer edge ({@code t = 1}) and beyond. */
    public static final float LOD_FLOOR = 0.4f;

    /**
     * Horizontal coverage keep rate at {@code dist} for the given {@code radius}.
     * 1.0 out to {@code 0.5 * radius}, then a linear ramp to {@link #LOD_FLOOR} at the
     * radius edge, constant {@link #LOD_FLOOR} beyond.
     */
    public static float coverageKeep(float dist, float radius) {
        // A non-positive radius keeps everything.
        if (radius <= 0f) return 1f;
        float start = LOD_START * radius;
        if (dist <= start) return 1f;
        float span = radius - start;
        if (span <= 0f) return LOD_FLOOR;
        float f = (dist - start) / span;
        if (f >= 1f) return LOD_FLOOR;
        // Example: radius 64 gives start 32; at dist 48, f = 0.5 and keep = 0.7.
        return 1f - 0.6f * f;
    }

}
