package com.garmera.grass;

import com.garmera.engine.occupancy.OccupancyField;
import com.garmera.engine.util.GroundHeights;
import com.garmera.wind.WindControl;
import com.garmera.wind.WindField;
import com.garmera.wind.WindFlowField;
import com.garmera.windcore.WindTurbulence;

/**
 * CPU wind response for grass blades: a per-column wind baseline packed as eight floats,
 * the per-blade tip push, and idle flutter.
 *
 * <p>Per-blade vector layout (dirX, dirZ, lean, whip, absDG, gust, phase, freq).
 */
public final class GrassSway {
    /**
     * These are indices into the out array of computeColumnInto, which must hold at least 8
     * floats.
     */
    public static final int W_DIRX = 0, W_DIRZ = 1, W_LEAN = 2, W_WHIP = 3, W_ABSDG = 4,
            W_GUST = 5, W_PHASE = 6, W_FREQ = 7;

    /** Turbulence curl amplitude per unit wind speed. */
    static final float TURB_OF_SPEED = 0.22f;
    /** Spatial scale of the turbulence curl noise. */
    static final float TURB_SCALE = 14f;
    /** Wall-distance shaping: distance of the first survey ring and the free-stream reach. */
    static final int TURB_WALL_PEAK = 3;
    /**
     * The survey probes rings at 3, 6, 9 and 12.
     */
    static final int TURB_WALL_REACH = TURB_WALL_PEAK * 4;
    /** Free-stream level passed to the turbulence shape. */
    static final float TURB_FREE_STREAM = 0.35f;
    /** Ring step of the wall-distance survey. */
    private static final int TURB_PROBE_STEP = 3;

    private GrassSway() {
    }

    /** Distance to the first solid ring along the six axis directions, probed every
     *  {@code TURB_PROBE_STEP} blocks up to the reach; reach + 1 when nothing is hit and
     *  {@code Float.MAX_VALUE} when occupancy is unavailable. */
    private static float wallDistance(int x, int y, int z) {
        // MAX_VALUE reaches the turbulence shape as farther than any probe could report.
        if (!OccupancyField.isAvailable()) return Float.MAX_VALUE;
        for (int r = TURB_PROBE_STEP; r <= TURB_WALL_REACH; r += TURB_PROBE_STEP)
            if (OccupancyField.isSolid(x + r, y, z) || OccupancyField.isSolid(x - r, y, z)
                    || OccupancyField.isSolid(x, y + r, z) || OccupancyField.isSolid(x, y - r, z)
                    || OccupancyField.isSolid(x, y, z + r) || OccupancyField.isSolid(x, y, z - r))
                return r;
        // 13 separates "nothing within reach" from a hit on the last ring at 12.
        return TURB_WALL_REACH + 1;
    }

    /**
     * Per-column field-wind baseline, shared by every blade in the column. Writes the eight
     * {@code W_*} floats into {@code out}. No allocation.
     */
    public static void computeColumnInto(float bx, float bz, float t, float rain,
                                         float[] flowScratch, float[] out) {
        final WindField.Wind w = WindField.sample(bx, bz, t, rain);
        // The gust sampled 0.6 earlier in t is the reference for dG below.
        final float lagGust = WindField.gust(bx, bz, t - 0.6f);
        // One flow sample per column; flowScratch = {speed scale, dx, dz}.
        WindFlowField.INSTANCE.sample(bx, bz, flowScratch);
        float vx = w.vx(), vz = w.vz();
        float len = (float) Math.sqrt(vx * vx + vz * vz);
        // With no wind the heading defaults to +X, which avoids dividing by zero.
        float ndx = 1f, ndz = 0f;
        if (len > 1e-5f) {
            ndx = vx / len;
            ndz = vz / len;
        }
        // Bend the heading by the flow's obstacle field, then renormalise.
        float sx = ndx + flowScratch[1], sz = ndz + flowScratch[2];
        // Curl-noise turbulence at the ground cell's top face, shaped by the wall distance.
        if (WindField.TURBULENCE > 0f) {
            int gx = (int) Math.floor(bx), gz = (int) Math.floor(bz);
            int gy = GroundHeights.at(gx, gz);
            // MIN_VALUE means no ground height is known, so turbulence is skipped for the column.
            if (gy != Integer.MIN_VALUE) {
                float shape = WindTurbulence.shapeFromDistance(
                        wallDistance(gx, gy + 1, gz),
                        TURB_WALL_PEAK, TURB_WALL_REACH, TURB_FREE_STREAM);
                // This writes the shared TURB_SCRATCH, so computeColumnInto must not run on two
                // threads at once.
                WindTurbulence.curl(bx, gy + 1, bz, t,
                        TURB_SCALE, len * TURB_OF_SPEED * WindField.TURBULENCE, shape,
                        TURB_SCRATCH);
                sx += TURB_SCRATCH[0];
                sz += TURB_SCRATCH[2]; // skip the vertical component
            }
        }
        float sl = (float) Math.sqrt(sx * sx + sz * sz);
        // A near-zero sum, where the flow cancels the heading, is left unnormalised rather than
        // divided.
        if (sl > 1e-5f) {
            sx /= sl;
            sz /= sl;
        }
        // Speed uses the wind magnitude from before the flow bend, scaled by the flow factor.
        float speed = len * flowScratch[0];
        float rawG = w.gust();
        // Gust never drops below the control's floor.
        float gust = Math.max(rawG, WindControl.gustFloor());
        // Head-of-gust: positive while the live gust rises above the lagged one; 0 at
        // constant wind. Drives the whip.
        float dG = rawG - lagGust;

        float cellX = (float) Math.floor(bx), cellZ = (float) Math.floor(bz);
        // Phase and frequency come from the floored cell, so every blade in the column shares
        // them; fr lies in [8, 12).
        float ph = hash01(cellX, cellZ) * 6.2831f;
        float fr = 8f + hash01(cellX + 3.7f, cellZ + 3.7f) * 4f;
        // Lean scales with speed and gust, whip with the rising gust head.
        float lean = speed * (0.14f + gust * 1.45f);
        // A falling gust adds no whip but still drives the tremor through the absolute dG.
        float whip = Math.max(dG, 0f) * 1.8f;
        out[W_DIRX] = sx;
        out[W_DIRZ] = sz;
        out[W_LEAN] = lean;
        out[W_WHIP] = whip;
        out[W_ABSDG] = Math.abs(dG);
        out[W_GUST] = gust;
        out[W_PHASE] = ph;
        out[W_FREQ] = fr;
    }

    /**
     * Per-blade tip push: a soft-capped sustained bend plus whip, tremor and climb waves,
     * all scaled by the master strength and clamped to ±1.05.
     */
    public static float tipPushFrom(float lean, float whip, float absDG, float gust,
                                    float phase, float freq, float t, float phi, float climb) {
        // The tremor vanishes at steady wind because absDG is 0 there.
        final float tremor = (float) Math.sin(t * freq + phase + climb + phi) * absDG * 1.1f;
        final float upWave = (float) Math.sin(t * 3f - climb * 1.5f + phase + phi * 0.5f) * gust * 0.06f;
        final float strength = WindControl.strength();
        final float leanIn = lean * strength;
        final float sign = leanIn < 0 ? -1f : 1f;
        // Soft knee: the sustained bend saturates toward 0.85.
        final float s = Math.abs(leanIn) / LEAN_KNEE;
        final float sustained = sign * LEAN_CAP * (s / (1f + s));
        // Whip, tremor and upWave bypass the knee; only the final clamp bounds them.
        float push = sustained + (whip + tremor + upWave) * strength;
        if (push > PUSH_MAX) push = PUSH_MAX;
        else if (push < -PUSH_MAX) push = -PUSH_MAX;
        return push;
    }

    /**
     * True when this column's turn comes up in the frame; {@code cadence} must be a power of two.
     */
    static boolean swayDue(int frame, int colIndex, int cadence) {
        // The mask only works for a power of two. With cadence 4, column 1 is due on frames 3, 7,
        // 11 and so on.
        return ((frame + colIndex) & (cadence - 1)) == 0;
    }

    // Phase angle of a cycle at frequency f, with t scaled by 24.
    private static float ph(float t, float f) { return 6.2831855f * fract(t * 24f * f); }

    /** Two-layer idle flutter offset written to out2[0..1]; idle holds amplitudes and frequencies. */
    public static void idleFlutterInto(float px, float py, float pz, float t, float[] idle, float[] out2) {
        // idle needs at least 8 entries: [0..3] are amplitudes and [4..7] are frequencies. out2
        // needs at least 2.
        final float a1x = idle[0], a1z = idle[1], a2x = idle[2], a2z = idle[3];
        // mag1 swings between 0 and 0.08.
        final float mag1 = (float) Math.sin(ph(t, 0.0027f) + (px + pz + py) * 0.5f) * 0.04f + 0.04f;
        final float d0 = (float) Math.sin(ph(t, 0.0127f));
        final float d1 = (float) Math.sin(ph(t, 0.0089f));
        final float d2 = (float) Math.sin(ph(t, 0.0114f));
        final float m1x = (float) Math.sin(ph(t, 0.0063f) + d0 + d1 - px + pz + py) * mag1 * a1x;
        final float m1z = (float) Math.sin(ph(t, 0.0224f) + d1 + d2 + px - pz + py) * mag1 * a1z;
        final float e0 = (float) Math.sin(ph(t, idle[4]));
        final float e1 = (float) Math.sin(ph(t, idle[5]));
        final float e2 = (float) Math.sin(ph(t, idle[6]));
        // The second layer is evaluated at the position displaced by the first.
        final float qx = px + m1x, qz = pz + m1z;
        final float mag2 = (float) Math.sin(ph(t, 0.0348f) + (qx + qz + py) * 0.5f) * 0.04f + 0.04f;
        final float m2x = (float) Math.sin(e0 + e1 - qx + qz + py) * mag2 * a2x;
        final float m2z = (float) Math.sin(ph(t, idle[7]) + e1 + e2 + qx - qz + py) * mag2 * a2z;
        out2[0] = m1x + m2x;
        out2[1] = m1z + m2z;
    }

    /** [0,1) hash of a 2D position. */
    public static float hash01(float px, float pz) {
        float p3x = fract(px * 0.1031f), p3y = fract(pz * 0.1031f), p3z = p3x;
        float dotv = p3x * (p3y + 33.33f) + p3y * (p3z + 33.33f) + p3z * (p3x + 33.33f);
        p3x += dotv;
        p3y += dotv;
        p3z += dotv;
        return fract((p3x + p3y) * p3z);
    }

    private static float fract(float x) {
        return x - (float) Math.floor(x);
    }

    // Reused curl output buffer; not thread-safe.
    private static final float[] TURB_SCRATCH = new float[3];

    // The caps used in tipPushFrom.
    static final float LEAN_CAP = 0.85f;
    static final float LEAN_KNEE = 1.2f;
    static final float PUSH_MAX = 1.05f;
}
