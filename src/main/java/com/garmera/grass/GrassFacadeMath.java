package com.garmera.grass;

/**
 * Pure, client-free math for the distant grass FACADE: fade bands, annulus tests, the cell grid and
 * tuft budgets. Kept free of Minecraft types (like {@link GrassSway}).
 */
public final class GrassFacadeMath {

    private GrassFacadeMath() {}

    /** Fraction of {@code inner} over which the dense near strip fades out and the facade fades in. */
    static final float DENSE_FADE_FRAC = 0.15f;

    /**
     * Radius where the facade fade-in begins: {@code inner} pulled in by {@link #DENSE_FADE_FRAC}, so the
     * facade ramps up over the same strip the dense layer fades out across.
     */
    public static float fadeInStart(float inner) {
        // For inner 64 this gives 54.4.
        return inner - inner * DENSE_FADE_FRAC;
    }

    /**
     * Visibility of the DENSE layer at ring-radius {@code dist}: full inside the strip, fading to zero
     * across [{@code inner} − 15%, {@code inner}]. Across that strip it is the exact complement of
     * {@link #fadeIn}, so the two sum to 1.
     */
    public static float denseEdgeFade(float dist, float inner) {
        float band = inner * DENSE_FADE_FRAC;
        // With inner at 0 or below, the band would be zero or negative; this falls back to a hard
        // edge.
        if (band <= 0f) return (dist <= inner) ? 1f : 0f;
        // For inner 64 and dist 59.2: (64 − 59.2) / 9.6 = 0.5, and fadeIn also gives 0.5.
        return clamp01((inner - dist) / band);
    }

    /**
     * Visibility of the FACADE layer at ring-radius {@code dist}: 0 up to {@link #fadeInStart}, rising
     * linearly to 1 by {@code inner}, full beyond.
     */
    public static float fadeIn(float dist, float inner) {
        // If this width and fadeInStart's inset differ, the two layers no longer sum to 1 across
        // the strip.
        float band = inner * DENSE_FADE_FRAC;                        // width MATCHES fadeInStart's inset
        if (band <= 0f) return (dist >= inner) ? 1f : 0f;       // inner <= 0 → hard start
        return clamp01((dist - fadeInStart(inner)) / band);
    }

    /**
     * Horizon fade-out band width: a quarter of the ring width, clamped to [{@code MIN}, {@code MAX}]
     * blocks.
     */
    private static final float FADE_OUT_FRAC = 0.25f;
    private static final float FADE_OUT_MIN = 6f;
    private static final float FADE_OUT_MAX = 24f;

    public static float farFadeBand(float inner, float far) {
        float band = (far - inner) * FADE_OUT_FRAC;
        // For inner 64 and far 200, a quarter of 136 is 34, which clamps to 24.
        if (band < FADE_OUT_MIN) band = FADE_OUT_MIN; else if (band > FADE_OUT_MAX) band = FADE_OUT_MAX;
        return band;
    }

    /** Horizon fade at ring-radius {@code dist}: 1 until {@link #farFadeBand} before {@code far}, 0 at {@code far}. */
    public static float fadeOut(float dist, float inner, float far) {
        float band = farFadeBand(inner, far);
        return clamp01((far - dist) / band);
    }

    /** Full facade visibility: the near fade-in times the horizon fade-out, zero at or beyond {@code far}. */
    public static float visibility(float dist, float inner, float far) {
        if (dist >= far) return 0f;
        return fadeIn(dist, inner) * fadeOut(dist, inner, far);
    }

    /**
     * Fraction of facade cells kept at distance {@code dist}, given the near density {@code densBase}:
     * the full (clamped) base at the {@code inner} edge, falling linearly to 35% of it at {@code far}.
     */
    public static float keepFraction(float dist, float inner, float far, float densBase) {
        if (far <= inner) return clamp01(densBase);
        float tNorm = clamp01((dist - inner) / (far - inner));
        // With densBase 0.8, the keep fraction is 0.8 at inner and 0.8 × 0.35 = 0.28 at far.
        return clamp01(densBase) * (1f - 0.65f * tNorm);
    }

    /** Floor-align a column coord to the facade cell grid: the lower edge of the cell containing it. */
    public static int cellAnchor(int coord, int spacing) {
        // floorDiv so negative coords tile correctly (no seam at x=0 or z=0).
        return Math.floorDiv(coord, spacing) * spacing;
    }

    /** True if a column offset ({@code dx,dz} from the player) lies in the [inner, far] annulus (squared-dist). */
    public static boolean inAnnulusSq(float dx, float dz, float innerSq, float farSq) {
        float d2 = dx * dx + dz * dz;
        // Both bounds are inclusive.
        return d2 >= innerSq && d2 <= farSq;
    }

    /**
     * Estimated cell count for the annulus from {@link #fadeInStart} to {@code far}: ring area divided by
     * the cell footprint.
     */
    public static int estimateCells(float inner, float far, int spacing) {
        if (spacing <= 0 || far <= inner) return 0;
        float rIn = fadeInStart(inner);
        // For inner 64, far 256 and spacing 4: π × (65536 − 2959.36) / 16 comes to about 12287
        // cells.
        double area = Math.PI * ((double) far * far - (double) rIn * rIn);
        return (int) Math.round(area / ((double) spacing * spacing));
    }

    /** Blades per distant tuft at a given {@code density}: 2 at zero, rising to 4 at full density. */
    public static int bladesPerTuft(float density) {
        // A density of 0.5 gives 2 + 1 = 3 blades.
        int n = 2 + Math.round(clamp01(density) * 2f);
        return n < 2 ? 2 : (n > 4 ? 4 : n);
    }

    /** Tufts resolved per build: the raw cell count, capped to {@code maxTufts}. */
    public static int effectiveTufts(int rawCells, int maxTufts) {
        return (rawCells <= 0 || maxTufts <= 0) ? 0 : Math.min(rawCells, maxTufts);
    }

    /** Uniform thin for the per-tuft cap: 1 when it fits, else {@code maxTufts/rawCells} keep
     *  probability (applied as a stable per-cell hash threshold). */
    public static float cellKeep(int rawCells, int maxTufts) {
        // For 120000 cells against a 60000 cap, this gives 0.5.
        return (rawCells <= maxTufts || rawCells <= 0) ? 1f : (float) maxTufts / (float) rawCells;
    }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }
}
