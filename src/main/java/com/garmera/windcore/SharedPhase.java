package com.garmera.windcore;

/**
 * The shared-phase clock: one wind clock for everyone, with the drift and correction math in one place
 * so every side computes it the same way.
 */
public final class SharedPhase {

    private SharedPhase() {}

    /** The clock's wrap period, in ticks. */
    public static final long WRAP_TICKS = 192_000;

    /** The largest gradual correction applied in one tick. */
    public static final double MAX_CORRECTION_PER_TICK = 0.02;

    /** Inside this drift the local clock is left alone. */
    public static final double DEADBAND_TICKS = 2.0;

    /** At or beyond this drift the local clock snaps to the shared one. */
    public static final double SNAP_TICKS = 1_200;

    /** Ticks without an advance after which the shared clock counts as stalled (3 s at 20/s). */
    public static final int STALL_TICKS = 60;

    /** Whether the shared clock advanced recently enough, within {@link #STALL_TICKS}, to be trusted. */
    public static boolean sharedClockIsLive(int ticksSinceItLastAdvanced) {
        // A negative count is treated as not live.
        return ticksSinceItLastAdvanced >= 0 && ticksSinceItLastAdvanced <= STALL_TICKS;
    }

    /** Wrap the shared tick count into the clock range. */
    public static double seedFrom(long sharedWorldTicks) {
        // floorMod keeps negative counts in range; -1 becomes 191999.
        return Math.floorMod(sharedWorldTicks, WRAP_TICKS);
    }

    /**
     * Signed drift of the local phase from the shared one. The wrapped difference is folded into
     * {@code [−WRAP_TICKS/2, +WRAP_TICKS/2]} so a phase wrapping past zero reads as a small drift, not a
     * near-full-period jump the other way.
     */
    public static double drift(double localPhase, long sharedWorldTicks) {
        double local = floorModDouble(localPhase, WRAP_TICKS);
        double shared = Math.floorMod(sharedWorldTicks, WRAP_TICKS);
        double d = local - shared;
        // For example, local 191999 and shared 1 give 191998, which folds to -2.
        if (d > WRAP_TICKS / 2) {
            d -= WRAP_TICKS;
        } else if (d < -(WRAP_TICKS / 2)) {
            d += WRAP_TICKS;
        }
        return d;
    }

    /**
     * The per-tick correction to apply: {@code 0} inside the dead band, the full {@code −drift} at or
     * beyond {@link #SNAP_TICKS}, and otherwise a step of at most {@link #MAX_CORRECTION_PER_TICK}
     * towards the shared phase. In ticks.
     */
    public static double correctionFor(double localPhase, long sharedWorldTicks) {
        double d = drift(localPhase, sharedWorldTicks);
        double magnitude = Math.abs(d);

        if (magnitude <= DEADBAND_TICKS) {
            return 0;
        }
        if (magnitude >= SNAP_TICKS) {
            // Returning −drift lands the local phase exactly on the shared one in one tick.
            return -d;
        }
        // Never step past the edge of the dead band.
        double step = Math.min(MAX_CORRECTION_PER_TICK, magnitude - DEADBAND_TICKS);
        return d > 0 ? -step : step;
    }

    private static double floorModDouble(double v, double m) {
        // % keeps the dividend's sign, so -0.5 becomes 191999.5 here.
        double r = v % m;
        return r < 0 ? r + m : r;
    }
}
