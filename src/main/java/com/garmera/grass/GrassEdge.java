package com.garmera.grass;

/**
 * Camera-relative helpers for grass geometry.
 *
 * <p><b>Edge fatten</b> ({@link #fatten}): a thin blade seen at a grazing angle covers
 * little screen width, so it is scaled by {@code 1/max(graze, MIN_GRAZE)}, clamped to
 * [1, {@link #MAX_FATTEN}].
 *
 * <p><b>Cross keep</b> ({@link #crossKeep}): cross plants use a reduced share of the
 * keep rate, scaled by {@link #CROSS_BUDGET_SCALE}.
 */
public final class GrassEdge {

    private GrassEdge() {}

    /** Minimum grazing fraction used by the fatten math. */
    static final float MIN_GRAZE = 0.35f;

    /** Upper clamp on the edge-fatten scale. */
    static final float MAX_FATTEN = 3.0f;

    /** Scale applied to the keep rate for cross plants. */
    public static final float CROSS_BUDGET_SCALE = 0.5f;

    /**
     * The edge-fatten factor for a point at horizontal distance {@code horizDist} and
     * vertical distance {@code vertDist}. Always in [1, {@link #MAX_FATTEN}]; 1 when
     * the view is horizontal.
     */
    public static float fatten(float horizDist, float vertDist) {
        float d3 = (float) Math.sqrt(horizDist * horizDist + vertDist * vertDist);
        // A point at the camera has no defined angle and counts as a horizontal view, which avoids
        // dividing by zero.
        float graze = d3 > 1.0e-4f ? horizDist / d3 : 1f;
        // Example: horizontal 3, vertical 4 gives graze 0.6 and a factor of 1.67. Steeper views
        // stop at 1 / 0.35, about 2.86.
        float f = 1f / Math.max(graze, MIN_GRAZE);
        return f < 1f ? 1f : (f > MAX_FATTEN ? MAX_FATTEN : f);
    }

    /** Keep rate for cross plants: {@code keep} scaled by {@link #CROSS_BUDGET_SCALE}. */
    public static float crossKeep(float keep) {
        // Example: keep 0.8 becomes 0.4.
        return keep * CROSS_BUDGET_SCALE;
    }
}
