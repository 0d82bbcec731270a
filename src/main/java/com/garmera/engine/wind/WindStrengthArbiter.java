package com.garmera.engine.wind;

/**
 * Decides the wind strength and gust floor actually sent out: the preset's tuned values, raised
 * by a storm level that follows the rain, plus a front pulse when a storm begins. With no rain
 * (and the pulse spent) the tuned values pass through unchanged. Ticked once per client tick.
 */
public final class WindStrengthArbiter {
    private WindStrengthArbiter() {}

    /** Strength ceiling, the same as the presets'. */
    private static final float MAX_STRENGTH = 4.0F;
    /** Strength and gust floor added at full storm. */
    private static final float STORM_STRENGTH = 1.0F;
    private static final float STORM_GUST_FLOOR = 0.25F;
    /** Strength and gust floor added at the peak of the front pulse. */
    private static final float FRONT_STRENGTH = 0.8F;
    private static final float FRONT_GUST_FLOOR = 0.35F;
    /** Share of the gap to the rain level the storm level closes each tick (about 5 s to settle). */
    private static final float STORM_EASE = 0.01F;
    /** The pulse fires when the storm level rises through this, and re-arms once it falls below REARM. */
    private static final float FRONT_TRIGGER = 0.2F;
    private static final float FRONT_REARM = 0.1F;
    /** Per-tick decay of the pulse (half-life about 2.3 s); it snaps to 0 below FRONT_OFF. */
    private static final float FRONT_DECAY = 0.985F;
    private static final float FRONT_OFF = 0.01F;

    private static volatile float storm = 0.0F;
    private static volatile float front = 0.0F;
    private static boolean frontArmed = true;

    /** The strength to use for a preset tuned to {@code tuned}. */
    public static float strength(float tuned) {
        float raised = tuned + storm * STORM_STRENGTH + front * FRONT_STRENGTH;
        return Math.max(tuned, Math.min(MAX_STRENGTH, raised));
    }

    /** The gust floor to use for a preset tuned to {@code tuned}; at most 1. */
    public static float gustFloor(float tuned) {
        float raised = tuned + storm * STORM_GUST_FLOOR + front * FRONT_GUST_FLOOR;
        return Math.max(tuned, Math.min(1.0F, raised));
    }

    /**
     * One tick: the storm level eases toward {@code rain} (0..1) and the front pulse fires or
     * decays. Returns whether either changed.
     */
    public static boolean tickStorm(float rain) {
        float target = Math.max(0.0F, Math.min(1.0F, rain));
        float s = storm;
        float next = s + (target - s) * STORM_EASE;
        // The ease never quite arrives; close enough counts as there, so a steady rain stops
        // reporting changes.
        if (Math.abs(target - next) < 0.001F) next = target;
        float f = front * FRONT_DECAY;
        if (f < FRONT_OFF) f = 0.0F;
        if (frontArmed && s < FRONT_TRIGGER && next >= FRONT_TRIGGER) {
            f = 1.0F;
            frontArmed = false;
        } else if (next < FRONT_REARM) {
            frontArmed = true;
        }
        boolean changed = next != s || f != front;
        storm = next;
        front = f;
        return changed;
    }

    /** The storm level, 0 (dry) to 1 (full rain). */
    public static float stormLevel() {
        return storm;
    }

    /** The front pulse, 1 as a storm begins and fading to 0. */
    public static float frontPulse() {
        return front;
    }
}
