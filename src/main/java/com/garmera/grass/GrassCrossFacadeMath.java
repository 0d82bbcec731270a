package com.garmera.grass;

/**
 * Pure, client-free math for the mod-owned ground cover: where the near crosses end, how the far
 * crosses are thinned to the budget, and how their detail and sway refresh drop across the ring
 * from the near cap to the far cap. Kept free of Minecraft types (like {@link GrassFacadeMath}).
 */
public final class GrassCrossFacadeMath {

    private GrassCrossFacadeMath() {}

    /** Near crosses reach at least this far, so a small strand radius keeps the plants around the player. */
    static final int NEAR_MIN = 16;
    /** Near crosses (full detail, swayed every frame) reach at most this far. */
    static final int NEAR_MAX = 64;

    /**
     * Radius out to which ground-cover plants are drawn as full near crosses: the strand radius,
     * clamped to [{@link #NEAR_MIN}, {@link #NEAR_MAX}].
     */
    public static int nearCap(int radius) {
        // For example, the default radius 24 gives 24, radius 4 gives 16 and radius 200 gives 64.
        return Math.max(NEAR_MIN, Math.min(NEAR_MAX, radius));
    }

    /**
     * Uniform thin for the far-cross budget: 1 when {@code n} fits, else {@code budget / n}, kept as
     * a stable per-plant hash threshold (like {@link GrassFacadeMath#cellKeep}).
     */
    public static float crossKeep(int n, int budget) {
        // For 80000 crosses against a 40000 budget, this gives 0.5.
        return n <= budget ? 1f : (float) budget / (float) n;
    }

    /** Whether a far cross at {@code dist} is drawn with one plane (and no upper sprite): the outer half of the ring. */
    public static boolean singlePlane(float dist, int nearCap, int farCap) {
        return ringFraction(dist, nearCap, farCap) >= 0.5f;
    }

    /**
     * Frames between sway refreshes of a far cross at {@code dist}: 2, 4, 8 or 16 across the four
     * quarters of the ring. Always a power of two (the refresh test masks with it).
     */
    public static int swayCadence(float dist, int nearCap, int farCap) {
        return 2 << quarter(dist, nearCap, farCap);
    }

    /** Height bands of a far cross at {@code dist}: 4, 3, 2 and 1 across the four quarters of the ring. */
    public static int lodBands(float dist, int nearCap, int farCap) {
        return 4 - quarter(dist, nearCap, farCap);
    }

    /** Quarter of the ring (0..3) that {@code dist} falls in; the far edge and beyond count as 3. */
    private static int quarter(float dist, int nearCap, int farCap) {
        return Math.min(3, (int) (ringFraction(dist, nearCap, farCap) * 4f));
    }

    /** Position across the ring: 0 at the near cap, 1 at the far cap, clamped; 1 for an empty ring. */
    private static float ringFraction(float dist, int nearCap, int farCap) {
        if (farCap <= nearCap) return 1f;
        float t = (dist - nearCap) / (farCap - nearCap);
        return t < 0f ? 0f : (t > 1f ? 1f : t);
    }
}
