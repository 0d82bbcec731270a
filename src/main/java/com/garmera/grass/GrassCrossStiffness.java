package com.garmera.grass;

/**
 * Stiffness-weighted bend profiles for cross-plane vegetation.
 *
 * <p>Each band is a bending segment whose compliance is
 * {@code bandHeight / stiffness(bandMidHeight, localWidth)}. Lower and wider parts are
 * stiffer, so they bend less; the cumulative, normalized compliance gives a bend
 * profile that is monotone from root to tip.
 *
 * <p>Pure: no Minecraft imports and no shared state.
 */
public final class GrassCrossStiffness {

    private GrassCrossStiffness() {}

    /** Height coefficient: lower parts of the blade are stiffer. */
    static final float K_HEIGHT = 1.0f;

    /** Width coefficient: wider parts are stiffer. */
    static final float K_WIDTH = 1.0f;

    /** Interaction coefficient: low and wide parts get extra stiffness. */
    static final float K_CROSS = 0.6f;

    /** Base stiffness, so the result never reaches zero. */
    static final float FLOOR = 0.15f;

    /**
     * Local stiffness at height {@code f} (0 root, 1 tip) and width fraction {@code w}.
     * Inputs clamp to [0,1]; output is always &gt;= FLOOR.
     */
    public static float stiffness(float f, float w) {
        f = clamp01(f);
        w = clamp01(w);
        // Example: root of a full-width row (f = 0, w = 1) gives 0.15 + 1 + 1 + 0.6 = 2.75. The
        // bare tip (f = 1, w = 0) gives 0.15.
        return FLOOR + K_HEIGHT * (1f - f) + K_WIDTH * w + K_CROSS * (1f - f) * w;
    }

    /**
     * Per-row opaque-texel counts to per-row width fractions. {@code opaquePerRow[v]}
     * counts the opaque texels in row {@code v} (top-down); {@code spriteW} is the sprite
     * width. The result is top-down, one entry per row, clamped to [0,1].
     */
    public static float[] widthFractionForRows(int[] opaquePerRow, int spriteW) {
        // A width below 1 is treated as 1, so division by zero cannot happen.
        int w = Math.max(1, spriteW);
        float[] out = new float[opaquePerRow.length];
        for (int v = 0; v < opaquePerRow.length; v++) {
            float wf = (float) opaquePerRow[v] / w;
            // Clamps counts above the width and negative counts.
            out[v] = wf < 0f ? 0f : (wf > 1f ? 1f : wf);
        }
        return out;
    }

    /**
     * Nearest-row width fraction at height {@code f} from a top-down row width table.
     * Returns 0 for an empty table.
     */
    public static float sampleWidthAtHeight(float[] widthTopToBottom, float f) {
        int h = widthTopToBottom.length;
        if (h == 0) return 0f;
        f = clamp01(f);
        // f=1 is the tip = the top row (index 0); f=0 is the root.
        int row = Math.round((1f - f) * (h - 1));
        if (row < 0) row = 0; else if (row >= h) row = h - 1;
        return widthTopToBottom[row];
    }

    /**
     * Builds a single-sprite cumulative bend profile of {@code bands + 1} floats from a
     * top-down row width table, normalized to [0,1] root to tip.
     */
    public static float[] bendProfile(int bands, float[] widthTopToBottom) {
        float[] bend = new float[bands + 1];
        // bands = 0 returns {1}. bands = -1 returns an empty array. Anything lower throws when the
        // array is created.
        if (bands <= 0) { if (bend.length > 0) bend[bend.length - 1] = 1f; return bend; }

        // Band k's compliance is its height over its stiffness at the band's mid height.
        float[] compliance = new float[bands];
        float total = 0f;
        for (int k = 1; k <= bands; k++) {
            float f0 = GrassCrossGeom.heightAt(k - 1, bands);
            float f1 = GrassCrossGeom.heightAt(k, bands);
            float fMid = 0.5f * (f0 + f1);
            float band = f1 - f0;
            float w = sampleWidthAtHeight(widthTopToBottom, fMid);
            float s = stiffness(fMid, w);
            // Compliance is positive whenever the band height is, because stiffness is at least
            // FLOOR. That keeps the cumulative profile non-decreasing.
            compliance[k - 1] = band / s;
            total += compliance[k - 1];
        }
        if (total <= 0f) return GrassCrossGeom.linearBend(bands); // defensive fallback

        float acc = 0f;
        for (int k = 1; k <= bands; k++) {
            acc += compliance[k - 1];
            // Example: compliances 0.2 and 0.6 give total 0.8 and bend {0, 0.25, 1}.
            bend[k] = acc / total;                      // normalized to [0,1]
        }
        bend[0] = 0f;
        // acc / total can miss 1 by float rounding, so the tip is set exactly.
        bend[bands] = 1f;                               // pin the tip exactly
        return bend;
    }

    /**
     * Builds the bend profiles of a double plant as one continuous stem: the lower sprite's
     * bands followed by the upper sprite's, accumulated as a single compliance sum and
     * normalized to [0,1]. Returns {lowerBend, upperBend}, each {@code bands + 1} long; the
     * upper profile starts where the lower one ends.
     */
    public static float[][] bendProfileDouble(int bands, float[] halfWidthBot, float[] halfWidthTop) {
        float[] lowerBend = new float[bands + 1];
        float[] upperBend = new float[bands + 1];
        if (bands <= 0) {
            // bands = 0 returns {0} and {1}: root still, tip fully deflected.
            if (lowerBend.length > 0) lowerBend[lowerBend.length - 1] = 0f;
            if (upperBend.length > 0) upperBend[upperBend.length - 1] = 1f;
            return new float[][] { lowerBend, upperBend };
        }

        // Bands [1,bands] are the lower sprite, (bands,2*bands] the upper sprite; stiffness
        // uses the height along the whole stem.
        float[] cum = new float[2 * bands + 1];
        float total = 0f;
        for (int j = 1; j <= 2 * bands; j++) {
            boolean upper = j > bands;
            int local = upper ? j - bands : j;
            float[] widths = upper ? halfWidthTop : halfWidthBot;
            float lf0 = GrassCrossGeom.heightAt(local - 1, bands);
            float lf1 = GrassCrossGeom.heightAt(local, bands);
            float band = lf1 - lf0;
            float lfMid = 0.5f * (lf0 + lf1);
            // Maps local mid-height onto the whole stem. Example: local 0.5 gives 0.25 for the
            // lower sprite and 0.75 for the upper one.
            float gMid = 0.5f * ((upper ? 1f : 0f) + lfMid);   // height along the whole stem in [0,1]
            // Width is sampled at the local height within that sprite's own row table.
            float w = sampleWidthAtHeight(widths, lfMid);
            float s = stiffness(gMid, w);
            total += band / s;
            cum[j] = total;
        }
        if (total <= 0f) {
            // Defensive: fall back to two linear halves.
            for (int k = 0; k <= bands; k++) {
                lowerBend[k] = GrassCrossGeom.heightAt(k, bands) * 0.5f;
                upperBend[k] = 0.5f + GrassCrossGeom.heightAt(k, bands) * 0.5f;
            }
            return new float[][] { lowerBend, upperBend };
        }
        for (int k = 0; k <= bands; k++) {
            lowerBend[k] = cum[k] / total;
            // At k = 0 this reads cum[bands], the same value as lowerBend[bands], so the two
            // halves meet.
            upperBend[k] = cum[bands + k] / total;
        }
        lowerBend[0] = 0f;             // root: never moves
        upperBend[bands] = 1f;         // tip: full deflection
        upperBend[0] = lowerBend[bands];  // upper profile starts where the lower one ends
        return new float[][] { lowerBend, upperBend };
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
}
