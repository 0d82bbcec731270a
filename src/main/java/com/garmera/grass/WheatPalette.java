package com.garmera.grass;

import net.minecraft.resources.Identifier;

/**
 * Samples the live ripe wheat texture into a per-blade colour palette.
 */
public final class WheatPalette {
    private WheatPalette() {}

    static final Identifier WHEAT_RIPE = Identifier.withDefaultNamespace("textures/block/wheat_stage7.png");

    public static final int PALETTE_SIZE = 12; // pickBaseTexel uses the lower half, pickTipTexel the upper half.

    private static volatile int[] palette = fallbackPalette();
    private static volatile boolean loaded = false;

    public static int pickBaseTexel(float hash01) {
        var pal = palette;
        int half = Math.max(1, pal.length / 2);
        // With 12 entries, base picks use indices 0..5 and tip picks use 6..11.
        return pal[(int) (hash01 * 31.771f) % half];
    }

    public static int pickTipTexel(float hash01) {
        var pal = palette;
        int half = pal.length / 2;
        return pal[half + (int) (hash01 * 61.437f) % Math.max(1, pal.length - half)];
    }

    /** Force a resample on the next load. */
    public static void invalidate() {
        loaded = false;
    }

    /** Sample the palette at most once until invalidated. */
    public static void ensureLoaded() {
        if (loaded) return;
        // Set before sampling, as in GrassPalette; a failed sample keeps the amber fallback until
        // invalidate.
        loaded = true;
        var built = GrassPalette.samplePalette(WHEAT_RIPE, PALETTE_SIZE);
        palette = built.length > 0 ? built : fallbackPalette();
    }

    /**
     * It has 12 entries, matching PALETTE_SIZE, so the lower and upper halves keep the base and
     * tip split.
     */
    private static int[] fallbackPalette() {
        // Deep amber → pale gold ramp (darkest base → brightest tip), used when sampling fails.
        return new int[]{
                0x6E5A21, 0x7C6626, 0x8A722B, 0x9A8033, 0xA98D3A, 0xB79A42,
                0xC4A74B, 0xD0B355, 0xD9BE63, 0xE0C674, 0xE6CE86, 0xEBD69A,
        };
    }
}
