package com.garmera.wind;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;

/**
 * Client-side banner motion: samples the wind now and a moment earlier, blends the two so
 * the banner follows the lagging air, and turns the result into a flag angle with a luff
 * flutter on top.
 */
public final class WindBanners {

    // Largest lean the wind adds to the resting angle, in radians.
    private static final float LEAN_CAP = 0.46f;
    // Wind speed the drive is normalised against.
    private static final float FULL_WIND = 1.55f;
    // Luff flutter amplitude while the cloth is not filled.
    private static final float LUFF_AMP = 0.085f;
    // Share of the flutter added when the wind presses on the back of the face.
    private static final float PRESS_FLAP = 0.3f;
    // Strength of the second, faster "crack" carrier.
    private static final float CRACK = 0.22f;
    // Luff frequency in cycles per second.
    private static final float LUFF_HZ = 1.5f;
    // Angle a banner hangs at in calm air.
    private static final float REST = -0.0079f;
    // Fraction of the lag blend the gust takes; the gust follows the lagged air only weakly.
    private static final float GUST_DAMP = 0.40f;

    // Drive boost per unit of rising gust between the lagged and the current sample.
    private static final float SURGE = 1.6f;

    // Age of the lagged wind sample, in seconds.
    private static final float LAG = 0.55f;

    // Base weight pulling the banner toward the lagged wind, scaled by the banner weight dial.
    private static final float HEAVY = 0.58f;

    private WindBanners() {}

    /** Unit wind direction at the banner, and the drive (0 = calm). */
    public static final class Air {
        public float dirX;
        public float dirZ;
        public float drive;
    }

    private static final Air AIR = new Air();
    // Flow field sample: shelter factor, then the X/Z deflection.
    private static final float[] FLOW = new float[3];

    /**
     * Wind direction and drive at a banner position. The returned object is shared and is
     * overwritten by the next call.
     */
    public static Air air(ClientLevel w, double bx, double by, double bz) {
        // Both samples use the same time base; the lagged one reads the field LAG seconds in the
        // past at the same spot.
        float t = WindClock.time();
        float rain = w.getRainLevel(1f);
        WindField.Wind now = WindField.sample((float) bx, (float) bz, t, rain);
        WindField.Wind was = WindField.sample((float) bx, (float) bz, t - LAG, rain);
        WindFlowField.INSTANCE.sample((float) bx, (float) bz, FLOW);
        // blend the two wind samples so the flag follows the lagging air
        float heavy = Mth.clamp(HEAVY * WindDials.of(WindDials.Dial.BANNER_WEIGHT), 0f, 0.92f);
        float vx = Mth.lerp(heavy, now.vx(), was.vx());
        float vz = Mth.lerp(heavy, now.vz(), was.vz());
        // both gust samples are floored before they are blended
        float gNow = Math.max(now.gust(), WindControl.gustFloor());
        float gWas = Math.max(was.gust(), WindControl.gustFloor());
        // The gust follows the lag more weakly: at heavy 0.58 the gust weight toward the old
        // sample is 0.58 * 0.40 = 0.232.
        float gust = Mth.lerp(heavy * GUST_DAMP, gNow, gWas);
        // the flow field scales the strength and deflects the direction
        float shelter = FLOW[0] * FLOW[0];
        float scale = shelter * WindControl.strength() * WindPush.skyExposure(w, bx, by, bz);
        float speed = Mth.sqrt(vx * vx + vz * vz) * scale;
        float len = Mth.sqrt(vx * vx + vz * vz);
        // A near-zero vector has no heading, so calm air leaves the heading at zero rather than
        // dividing by zero.
        float hx = len > 1e-5f ? vx / len : 0f;
        float hz = len > 1e-5f ? vz / len : 0f;
        float bxd = hx + FLOW[1];
        float bzd = hz + FLOW[2];
        float bl = Mth.sqrt(bxd * bxd + bzd * bzd);
        // If the flow deflection cancels the heading, fall back to the undeflected heading.
        AIR.dirX = bl > 1e-5f ? bxd / bl : hx;
        AIR.dirZ = bl > 1e-5f ? bzd / bl : hz;
        // a rising gust drives the banner harder than the steady air
        float surge = 1f + Math.max(gNow - gWas, 0f) * SURGE;
        // The gust term runs from 0.55 at no gust to 1.3 at full gust.
        AIR.drive = speed * (0.55f + 0.75f * gust) * surge / FULL_WIND;
        return AIR;
    }

    /** Saturating curve: 0 at 0, approaching 1 for large inputs; negatives count as 0. */
    private static float stream(float v) {
        float x = Math.max(v, 0f);
        return x / (1f + x);
    }

    /** Flag angle for one frame, given the banner's face direction and its flutter seed. */
    public static float flagAngle(Air a, float fx, float fz, boolean wall, float jitter) {
        // Calm or negative drive hangs at rest with no flutter at all.
        if (a.drive <= 0f) return REST;
        // Cosine between the wind and the face: positive fills the cloth, negative presses on its
        // back.
        float along = a.dirX * fx + a.dirZ * fz;
        float fill = Math.max(along, 0f);
        float press = Math.max(-along, 0f);
        // Clamped at zero so rounding with |along| slightly over 1 cannot take the root of a
        // negative.
        float across = Mth.sqrt(Math.max(0f, 1f - along * along));
        float unfilled = across + press * PRESS_FLAP;
        // the flutter fades out as the cloth fills
        float steady = stream(a.drive * fill * 1.6f);
        float luff = LUFF_AMP * WindDials.of(WindDials.Dial.BANNER_LUFF) * unfilled * Math.min(a.drive, 1f) * (1f - steady);
        // The carrier spans [-1, 0], so flutter only ever swings the flag below its lean.
        float wave = Mth.cos((WindClock.time() * LUFF_HZ + jitter) * Mth.TWO_PI) * 0.5f - 0.5f;
        // a faster second carrier, offset by the jitter so neighbouring banners differ
        float crack = (Mth.cos((WindClock.time() * LUFF_HZ * 2.7f + jitter * 3.1f) * Mth.TWO_PI) * 0.5f - 0.5f) * CRACK * press;
        float pop = luff * (wave + crack);
        float amp = WindDials.of(WindDials.Dial.BANNER);
        // stream() stays below 1, so the lean never reaches the full LEAN_CAP * amp.
        float bend = REST - LEAN_CAP * amp * stream(a.drive * fill);
        // never above the resting angle
        return Math.min(bend + pop, REST);
    }

    /** Face direction X for a yaw of {@code deg} degrees. */
    public static float faceX(float deg) { return -Mth.sin(deg * Mth.DEG_TO_RAD); }

    public static float faceZ(float deg) { return Mth.cos(deg * Mth.DEG_TO_RAD); }

    /** Per-banner flutter seed from position, so a row of banners never ripples in step. */
    public static float jitter(int x, int y, int z) {
        // Result lies in [0, 1) and shifts the luff phase by that fraction of a cycle; (10, 64,
        // -5) gives 7.1365, so 0.1365.
        float h = x * 0.1031f + y * 0.1030f + z * 0.0973f;
        return h - Mth.floor(h);
    }
}
