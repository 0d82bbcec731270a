package com.garmera.windsource;

/**
 * One wind reading: a 3-D velocity vector plus a gust value. {@link #UNKNOWN} is the canonical
 * "no wind field here" sample.
 */
public record WindSample(double vx, double vy, double vz, float gust, boolean known) {

    /**
     * known is false here, so the zero velocity is not a calm reading.
     */
    public static final WindSample UNKNOWN = new WindSample(0, 0, 0, 0f, false);

    /** Total speed. */
    public double speed() {
        return Math.sqrt(vx * vx + vy * vy + vz * vz);
    }

    /** Horizontal speed only, ignoring vertical. */
    public double horizontalSpeed() {
        // vy is left out, so a purely vertical draft gives 0.
        return Math.sqrt(vx * vx + vz * vz);
    }
}
