package com.garmera.wind;

/**
 * Wrapping helpers for the client's wind phase.
 */
final class WindClockMath {

    // Period of the 24-bit phase, in ticks.
    static final double WRAP_TICKS = 192_000.0;

    private WindClockMath() {}

    /**
     * Wraps the phase into {@code [0, WRAP_TICKS)} and packs it as a 24-bit value with a
     * resolution of 1/64 tick.
     */
    static int wrap24(double ticks) {
        double p = ticks % WRAP_TICKS;
        if (p < 0.0) p += WRAP_TICKS;
        // 192000 * 64 = 12,288,000 fits under 2^24, so the mask never cuts a wrapped value; 1.5
        // ticks packs to 96.
        return (int) Math.floor(p * 64.0) & 0xFF_FF_FF;
    }
}
