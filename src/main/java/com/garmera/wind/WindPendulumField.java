package com.garmera.wind;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * CPU-side torus of damped pendulums: one per (cell, band), each holding an
 * (x, v) pair along east and north, driven by a sum of log-spaced forcing
 * modes with hashed per-cell phases.
 */
public final class WindPendulumField {
    private WindPendulumField() {}

    public static final int CELL = 16;
    public static final int CELLS = 32;                         // torus side
    /**
     * The field wraps every 512 blocks along each axis.
     */
    public static final int SPAN = CELL * CELLS;                // 512
    public static final int BANDS = 6;
    // Band natural frequencies, log-spaced between these bounds.
    public static final float W0_LO = 1.05F;
    public static final float W0_HI = 6.3F;
    public static final float ZETA = 0.2F;                      // damping ratio
    // Fixed integration step.
    public static final float DT = 0.05F;
    // Forcing mode frequencies, log-spaced between these bounds.
    public static final int FORCE_MODES = 6;
    public static final float FORCE_LO = 0.4F;
    public static final float FORCE_HI = 12.0F;
    public static final int FLOATS_PER_TEXEL = 4; // x, v along east, then x, v along north
    public static final int TEX_W = CELLS; // 32
    /**
     * Row = cz × BANDS + band and column = cx, matching encode.
     */
    public static final int TEX_H = BANDS * CELLS; // 192 rows
    /**
     * 32 × 192 × 4 × 4 = 98304.
     */
    public static final int BYTES = TEX_W * TEX_H * FLOATS_PER_TEXEL * Float.BYTES; // 98304

    // Per-band coefficients: w0_b = LO·(HI/LO)^(b/(BANDS-1)).
    private static final float[] BAND_W0 = new float[BANDS];
    private static final float[] STEP_DECAY = new float[BANDS]; // e^(−ζ·w0·dt)
    private static final float[] STEP_COS = new float[BANDS];   // cos(wd·dt)
    private static final float[] STEP_SIN = new float[BANDS];   // sin(wd·dt)
    private static final float[] STEP_WD = new float[BANDS];    // w0·√(1−ζ²)
    // Modal-forcing coefficients: log-spaced mode frequencies ω_m and
    // amplitudes A_m = 1/√ω_m; modeWeightSum() = Σ A_m.
    private static final float[] MODE_W = new float[FORCE_MODES];
    private static final float[] MODE_A = new float[FORCE_MODES];
    private static float modeWeightSum = 0f;
    static {
        for (int b = 0; b < BANDS; b++) {
            // Dividing by BANDS − 1 requires BANDS > 1. With one band, 0/0 would give NaN.
            float u = b / (float) (BANDS - 1);
            // Ratio 6.3/1.05 = 6, so each band is 6^(1/5) ≈ 1.431 times the last: 1.05, 1.50,
            // 2.15, 3.08, 4.40, 6.30.
            float w0 = (float) Math.pow(2.0, log2(W0_LO) + (log2(W0_HI) - log2(W0_LO)) * u);
            BAND_W0[b] = w0;
            float a = ZETA * w0;
            // The max keeps the root real even if ZETA ≥ 1. With ZETA 0.2, wd ≈ 0.98·w0.
            float wd = (float) (w0 * Math.sqrt(Math.max(1.0 - ZETA * ZETA, 1e-9)));
            STEP_WD[b] = wd;
            STEP_DECAY[b] = (float) Math.exp(-a * DT);
            STEP_COS[b] = (float) Math.cos(wd * DT);
            STEP_SIN[b] = (float) Math.sin(wd * DT);
        }
        for (int m = 0; m < FORCE_MODES; m++) {
            float u = m / (float) (FORCE_MODES - 1);
            float w = (float) Math.pow(2.0,
                    log2(FORCE_LO) + (log2(FORCE_HI) - log2(FORCE_LO)) * u);
            MODE_W[m] = w;
            // The lowest mode (0.4) gets A ≈ 1.58 and the highest (12) gets A ≈ 0.29, so slow
            // modes dominate.
            MODE_A[m] = (float) (1.0 / Math.sqrt(w));
            // Each mode direction is unit length and |sin| ≤ 1, so |forcing| never exceeds
            // envelope × this sum.
            modeWeightSum += MODE_A[m];
        }
    }
    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }

    /** Angular frequency ω₀ of band b, clamped to the valid range. */
    public static float bandW0(int b) {
        // Out-of-range bands clamp to the ends. step does no such clamping.
        return BAND_W0[Math.max(0, Math.min(BANDS - 1, b))];
    }

    /** Σ A_m over the forcing modes. */
    public static float modeWeightSum() {
        return modeWeightSum;
    }

    /**
     * Modal forcing for a cell at time t: each mode pushes along the wind
     * direction (dirE, dirN) rotated by a hashed per-cell phase, with a
     * 0.6-scaled sideways part, normalized. The sum is scaled by
     * {@code envelope} and written to out[0] (east) and out[1] (north).
     */
    public static void forcingAt(float cellPhase, float t, float envelope,
                                 float dirE, float dirN, float[] out) {
        // The wind direction rotated a quarter turn.
        float sideE = -dirN, sideN = dirE;
        float accE = 0f, accN = 0f;
        for (int m = 0; m < FORCE_MODES; m++) {
            // The phase lies in [0, 2π). seed repeats this exact formula, so both must change
            // together.
            float pk = (float) (6.2831 * hash(cellPhase * 61f + m * 3.7f, m * 13.1f));
            // A negative cosine makes a mode push against the wind. The sideways part is scaled by
            // 0.6.
            float ce = (float) Math.cos(pk), se = (float) Math.sin(pk) * 0.6f;
            float dkE = dirE * ce + sideE * se;
            float dkN = dirN * ce + sideN * se;
            float len = (float) Math.sqrt(dkE * dkE + dkN * dkN);
            // A zero wind direction leaves dk at zero, so the mode adds nothing.
            if (len > 1e-9f) {
                dkE /= len;
                dkN /= len;
            }
            float s = (float) Math.sin(MODE_W[m] * t + pk);
            accE += dkE * MODE_A[m] * s;
            accN += dkN * MODE_A[m] * s;
        }
        out[0] = accE * envelope;
        out[1] = accN * envelope;
    }

    /**
     * One closed-form damped-oscillator step of DT for
     * {@code x'' + 2ζω₀ x' + ω₀² x = f} with f held constant over the step.
     * Mutates the (x, v) pair at {@code s[i .. i+1]} for band {@code b}.
     */
    public static void step(float[] s, int i, int b, float f) {
        // b must lie in 0..BANDS−1 here. This is exact for forcing held constant over DT.
        float w0 = BAND_W0[b];
        float a = ZETA * w0;
        float wd = STEP_WD[b];
        float e = STEP_DECAY[b];
        float c = STEP_COS[b];
        float sn = STEP_SIN[b];
        float offset = f / (w0 * w0);              // static displacement under f
        float x = s[i] - offset;                   // decaying transient around it
        float v = s[i + 1];
        // Underdamped closed form: e^(−a·dt)·(x·cos + (v + a·x)/wd·sin).
        s[i] = e * (x * c + ((v + a * x) / wd) * sn) + offset;
        s[i + 1] = e * (v * c - ((w0 * w0 * x + a * v) / wd) * sn);
    }

    /**
     * Seeds a cold cell with the steady-state response of every forcing mode
     * at time {@code t − 6}, then integrates {@link #BURN_TICKS} steps of DT
     * so the state settles before it is used.
     */
    public static void seed(float[] s, int i, int band, float cellPhase, float t,
                            float envelope, float dirE, float dirN) {
        float w0 = BAND_W0[band];
        float sideE = -dirN, sideN = dirE;
        float xe = 0f, ve = 0f, xn = 0f, vn = 0f; // east/north state
        for (int m = 0; m < FORCE_MODES; m++) {
            float w = MODE_W[m];
            // Driven-oscillator response: den = u² + v², u = ω₀² − ω², v = 2ζω₀ω.
            float u = w0 * w0 - w * w;
            float v = 2f * ZETA * w0 * w;
            float den = Math.max(u * u + v * v, 1e-9f);
            float pk = (float) (6.2831 * hash(cellPhase * 61f + m * 3.7f, m * 13.1f));
            float ce = (float) Math.cos(pk), se = (float) Math.sin(pk) * 0.6f;
            // Same per-mode direction as forcingAt.
            float dkE = dirE * ce + sideE * se;
            float dkN = dirN * ce + sideN * se;
            float len = (float) Math.sqrt(dkE * dkE + dkN * dkN);
            if (len > 1e-9f) {
                dkE /= len;
                dkN /= len;
            }
            // Seeded at t − 6, then BURN_TICKS × DT = 120 × 0.05 = 6 s of steps bring the state to
            // t.
            float arg = w * (t - 6f) + pk;
            float sn = (float) Math.sin(arg), cs = (float) Math.cos(arg);
            float amp = MODE_A[m] * envelope;
            float x = amp * (u * sn - v * cs) / den;
            float dx = amp * w * (u * cs + v * sn) / den;
            xe += dkE * x;
            ve += dkE * dx;
            xn += dkN * x;
            vn += dkN * dx;
        }
        s[i] = xe;
        s[i + 1] = ve;
        s[i + 2] = xn;
        s[i + 3] = vn;
        // Integrate from t − 6 up to t so the seeded cell has settled.
        float[] f = new float[2];
        float tb = t - 6f;
        for (int n = 0; n < BURN_TICKS; n++) {
            forcingAt(cellPhase, tb, envelope, dirE, dirN, f);
            // East and north pairs integrate independently with the same band.
            step(s, i, band, f[0]);
            step(s, i + 2, band, f[1]);
            tb += DT;
        }
    }

    /**
     * Must stay equal to 6 / DT, or the burn-in ends before or after t.
     */
    public static final int BURN_TICKS = 120;   // 6 s at DT

    /** Float offset of the state for wrapped cell (cellX, cellZ) and band. */
    public static int index(int cellX, int cellZ, int band) {
        int cx = Math.floorMod(cellX, CELLS);
        int cz = Math.floorMod(cellZ, CELLS);
        // Bands for one cell are adjacent. Cell (1, 0), band 2 gives ((0·32 + 1)·6 + 2)·4 = 32,
        // and cell −1 wraps to 31.
        return ((cz * CELLS + cx) * BANDS + band) * FLOATS_PER_TEXEL;
    }

    // Torus state (4 floats per cell and band) and per-cell seeded flags.
    private static final float[] STATE = new float[TEX_W * TEX_H * FLOATS_PER_TEXEL];
    private static final boolean[] SEEDED = new boolean[CELLS * CELLS];

    /** Live state array. */
    public static float[] state() {
        // Returns the live array, so writes by callers change the field.
        return STATE;
    }

    /** Whether the wrapped torus cell (cellX, cellZ) has been seeded. */
    public static boolean seeded(int cellX, int cellZ) {
        return SEEDED[Math.floorMod(cellZ, CELLS) * CELLS + Math.floorMod(cellX, CELLS)];
    }

    /** Marks the wrapped torus cell seeded. */
    public static void markSeeded(int cellX, int cellZ) {
        SEEDED[Math.floorMod(cellZ, CELLS) * CELLS + Math.floorMod(cellX, CELLS)] = true;
    }

    /** Clears every cell's state and seeded flag. */
    public static void clear() {
        Arrays.fill(STATE, 0f);
        Arrays.fill(SEEDED, false);
    }

    /**
     * Writes the state into {@code dst} in native byte order, one row per
     * (cz, band) with cx across the row, four floats per texel, and flips the
     * buffer for reading. {@code dst} must hold {@link #BYTES}.
     */
    public static void encode(ByteBuffer dst) {
        dst.order(ByteOrder.nativeOrder());
        // clear sets position to 0; flip then limits reads to the bytes written. A buffer smaller
        // than BYTES throws BufferOverflowException.
        dst.clear();
        for (int cz = 0; cz < CELLS; cz++) {
            for (int band = 0; band < BANDS; band++) {
                for (int cx = 0; cx < CELLS; cx++) {
                    // Memory is cell-major, but bytes go out row by row. Cell (1, 0), band 2 lands
                    // at row 2, column 1.
                    int i = ((cz * CELLS + cx) * BANDS + band) * FLOATS_PER_TEXEL;
                    dst.putFloat(STATE[i]);
                    dst.putFloat(STATE[i + 1]);
                    dst.putFloat(STATE[i + 2]);
                    dst.putFloat(STATE[i + 3]);
                }
            }
        }
        dst.flip();
    }

    // Deterministic 2D hash in [0, 1).
    public static float hash(float px, float py) {
        float qx = fract(px * 0.1031f), qy = fract(py * 0.1031f), qz = fract(px * 0.1031f);
        float dot = qx * (qy + 33.33f) + qy * (qz + 33.33f) + qz * (qx + 33.33f);
        qx += dot;
        qy += dot;
        qz += dot;
        return fract((qx + qy) * qz);
    }

    private static float fract(float v) {
        // Floor makes negative inputs also land in [0, 1).
        return v - (float) Math.floor(v);
    }
}
