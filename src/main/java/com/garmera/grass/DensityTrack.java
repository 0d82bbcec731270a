package com.garmera.grass;

/**
 * Maps the slider track ([0,1]) to density (up to {@value #MAX_DENSITY}). The range is spent
 * where the eye is:
 *
 * <ul>
 *   <li>{@code [0, 0.45]} |  0.05 increments up to 12 [0.05, 0.10, 0.15, ...]
 *   <li>{@code (0.45, 0.75]} |  1 increments from 12 up to 100
 *   <li>{@code (0.75, 1.00]} |  25 increments from 100 up to {@value #MAX_DENSITY}
 * </ul>
 */
public final class DensityTrack {

    /** Upper bound of the density range. */
    public static final double MAX_DENSITY = 1000;

    /** Track fraction where the 0.05-increment band ends. */
    static final double FINE_END = 0.45;

    /** Track fraction where the 1-increment band ends. */
    static final double MID_END = 0.75;

    /**
     * Density at the top of the fine and middle bands: toTrack(12) is 0.45 and toTrack(100) is
     * 0.75.
     */
    static final double FINE_TOP = 12;
    static final double MID_TOP = 100;

    private DensityTrack() {
    }

    /** Track fraction in {@code [0,1]} to density, snapped to the band's increment. */
    public static double fromTrack(double t) {
        t = clamp01(t);
        double real;
        if (t <= FINE_END) {
            real = (t / FINE_END) * FINE_TOP;
            // Snap to 0.05 steps. For example, t 0.2 gives 5.333, which rounds to 5.35.
            real = Math.round(real / 0.05) * 0.05;
        } else if (t <= MID_END) {
            real = FINE_TOP + ((t - FINE_END) / (MID_END - FINE_END)) * (MID_TOP - FINE_TOP);
            real = Math.round(real);
        } else {
            real = MID_TOP + ((t - MID_END) / (1 - MID_END)) * (MAX_DENSITY - MID_TOP);
            // Snap to 25 steps. For example, t 0.8 gives 280, which rounds to 275.
            real = Math.round(real / 25.0) * 25.0;
        }
        return Math.max(0, Math.min(MAX_DENSITY, real));
    }

    /** Density to track fraction in {@code [0,1]} (clamped). */
    public static double toTrack(double density) {
        double d = Math.max(0, Math.min(MAX_DENSITY, density));
        // Inverse of the unsnapped mapping, so fromTrack(toTrack(d)) gives d snapped to its band's
        // increment.
        if (d <= FINE_TOP) return (d / FINE_TOP) * FINE_END;
        if (d <= MID_TOP) return FINE_END + ((d - FINE_TOP) / (MID_TOP - FINE_TOP)) * (MID_END - FINE_END);
        return MID_END + ((d - MID_TOP) / (MAX_DENSITY - MID_TOP)) * (1 - MID_END);
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }
}
