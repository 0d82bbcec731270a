package com.garmera.windcore;

/**
 * The wind-readout steady-state fade, as a pure state machine.
 *
 * <p>Fed once per frame the wind's current speed and compass bearing plus the elapsed time, it
 * tracks how long the wind has held steady; {@link #alpha()} gives the opacity to draw at.
 *
 * <ul>
 *   <li><b>Full opacity while the wind changes.</b> Any speed change of {@link #SPEED_THRESHOLD} or more,
 *       or a bearing change of {@link #BEARING_THRESHOLD} degrees or more, snaps back to
 *       {@link #FULL_ALPHA} and restarts the steady timer.</li>
 *   <li><b>Fade to {@link #RESTING_ALPHA} once the wind has held steady.</b> After {@link #STEADY_SECONDS}
 *       of an unchanging wind, linearly over {@link #FADE_SECONDS}.</li>
 * </ul>
 *
 * <p><b>The reference never chases the wind.</b> Sub-threshold changes do not move the recorded
 * speed/bearing; without that, small fluctuations would keep the timer from ever accumulating.
 */
public final class WindHudFade {

    /** Full opacity the readout holds while the wind is changing. */
    public static final double FULL_ALPHA = 1.0;
    /** The resting opacity the readout fades to once the wind holds steady. */
    public static final double RESTING_ALPHA = 0.4;
    /** Seconds of an unchanging wind before the fade begins. */
    public static final double STEADY_SECONDS = 8.0;
    /** Seconds the fade takes to go from {@link #FULL_ALPHA} down to {@link #RESTING_ALPHA}. */
    public static final double FADE_SECONDS = 1.0;
    /** A speed change of at least this much counts as the wind being in motion. */
    public static final double SPEED_THRESHOLD = 0.15;
    /** A bearing change of at least this many degrees counts as the wind being in motion. */
    public static final double BEARING_THRESHOLD = 8.0;

    /**
     * While unseeded, the next valid sample becomes the reference rather than being compared.
     */
    private boolean seeded;
    private double referenceSpeed;
    private double referenceBearing;
    private double steadySeconds;

    /**
     * Advance one frame.
     *
     * @param speedBlocksPerSecond the wind's current speed
     * @param compassBearingDegrees the wind's current compass bearing, in degrees
     * @param deltaSeconds the elapsed time since the previous frame; NaN or negative counts as zero
     */
    public void update(double speedBlocksPerSecond, double compassBearingDegrees, double deltaSeconds) {
        if (Double.isNaN(speedBlocksPerSecond) || Double.isNaN(compassBearingDegrees)) {
            // No wind to read: start over so the first real sample shows at full.
            reset();
            return;
        }
        if (!seeded) {
            // The seeding frame adds no time; the steady timer starts counting on the next frame.
            seeded = true;
            referenceSpeed = speedBlocksPerSecond;
            referenceBearing = compassBearingDegrees;
            steadySeconds = 0.0;
            return;
        }
        double speedChange = Math.abs(speedBlocksPerSecond - referenceSpeed);
        double bearingChange = Math.abs(CompassMath.wrapSigned(compassBearingDegrees - referenceBearing));
        // For example, with a reference speed of 3.0, readings of 3.10 and 3.14 count as steady,
        // and 3.15 restarts the timer.
        if (speedChange >= SPEED_THRESHOLD || bearingChange >= BEARING_THRESHOLD) {
            // The wind is in motion: snap to full and hold the stillness timer at zero.
            referenceSpeed = speedBlocksPerSecond;
            referenceBearing = compassBearingDegrees;
            steadySeconds = 0.0;
        } else {
            // The wind is steady: keep counting. The reference is NOT tracked to the current value here,
            // so sub-threshold drift is measured against the last change.
            steadySeconds += Double.isNaN(deltaSeconds) || deltaSeconds < 0 ? 0.0 : deltaSeconds;
        }
    }

    /**
     * The current opacity — {@link #FULL_ALPHA} until the wind has held for {@link #STEADY_SECONDS},
     * then down to {@link #RESTING_ALPHA} over {@link #FADE_SECONDS}.
     */
    public double alpha() {
        // Exactly 8 s is still full opacity. For example, 8.5 s is halfway through the fade: 1.0 −
        // 0.6 × 0.5 = 0.7.
        if (steadySeconds <= STEADY_SECONDS) return FULL_ALPHA;
        double through = (steadySeconds - STEADY_SECONDS) / FADE_SECONDS;
        if (through >= 1.0) return RESTING_ALPHA;
        return FULL_ALPHA + (RESTING_ALPHA - FULL_ALPHA) * through;
    }

    /** How long the wind has held steady, in seconds. */
    public double steadySeconds() {
        return steadySeconds;
    }

    /** Clear the machine so the next sample starts the readout at full opacity. */
    public void reset() {
        seeded = false;
        referenceSpeed = 0.0;
        referenceBearing = 0.0;
        steadySeconds = 0.0;
    }
}
