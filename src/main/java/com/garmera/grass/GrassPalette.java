package com.garmera.grass;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Samples the live block texture into a per-blade colour palette.
 */
public final class GrassPalette {
    private GrassPalette() {
    }

    static final Identifier GRASS_TOP =
            Identifier.withDefaultNamespace("textures/block/grass_block_top.png");

    /** Dual-ramp layout: first half base texels, second half tip texels. */
    public static final int PALETTE_SIZE = 16;

    private static volatile int[] palette = fallbackPalette();
    private static volatile boolean loaded = false;
    /** Texel resolution (width) of the pack's grass texture, taken in ensureLoaded. */
    private static volatile int packRes = 16;

    /** The live palette; a new array each time it is resampled. */
    public static int[] palette() {
        return palette;
    }

    /** Texel resolution of the pack's grass texture: 16 until sampled, or when it cannot be read. */
    public static int packRes() {
        return packRes;
    }

    /**
     * Blade length in texels of the pack's resolution, at least 1: a quarter to three quarters of a
     * block as {@code hash01} runs over [0, 1). For example, 4 to 12 texels at 16.
     */
    public static int pickLenPx(float hash01) {
        return Math.max(1, Math.round(packRes * (0.25f + 0.5f * hash01)));
    }

    public static int pickBaseTexel(float hash01) {
        // The volatile field is read once, so the length and the index come from the same array
        // even if ensureLoaded swaps it meanwhile.
        var pal = palette;
        int half = Math.max(1, pal.length / 2);
        // For hash01 in [0,1) the product is 0..31, folded into the lower half. With 16 entries
        // and hash01 = 0.5, 15 % 8 gives index 7.
        return pal[(int) (hash01 * 31.771f) % half];
    }

    public static int pickTipTexel(float hash01) {
        var pal = palette;
        int half = pal.length / 2;
        // The upper part takes the extra entry when the length is odd. With 16 entries and hash01
        // = 0.25, 15 % 8 gives index 8 + 7 = 15.
        return pal[half + (int) (hash01 * 61.437f) % Math.max(1, pal.length - half)];
    }

    /** Multiply each channel of the texel by the matching tint channel. */
    public static int tintTexel(int texel, int tintR, int tintG, int tintB) {
        // Alpha is dropped. A channel of 200 with a tint of 128 gives 200 * 128 / 255 = 100.
        int r = ((texel >> 16) & 0xff) * (tintR & 0xff) / 255;
        int g = ((texel >> 8) & 0xff) * (tintG & 0xff) / 255;
        int b = (texel & 0xff) * (tintB & 0xff) / 255;
        return (r << 16) | (g << 8) | b;
    }

    /** Force a resample on the next load. */
    public static void invalidate() {
        loaded = false;
    }

    /** Sample the palette at most once until invalidated. */
    public static void ensureLoaded() {
        if (loaded) return;
        // The flag is set before sampling, so a failing sample falls back once instead of retrying
        // on every call until invalidate.
        loaded = true;
        var built = samplePalette(GRASS_TOP, PALETTE_SIZE);
        palette = built.length > 0 ? built : fallbackPalette();
        packRes = texelWidth(GRASS_TOP);
    }

    /** Width in texels of the texture, or 16 when it cannot be read. */
    private static int texelWidth(Identifier texture) {
        try {
            var resource = Minecraft.getInstance().getResourceManager().getResource(texture);
            if (resource.isPresent()) {
                try (var in = resource.get().open(); var img = NativeImage.read(in)) {
                    return Math.max(1, img.getWidth());
                }
            }
        } catch (Throwable ignored) {
        }
        return 16;
    }

    /** A failed sample returns an empty array. */
    public static int[] samplePalette(Identifier texture, int n) {
        try {
            var resource = Minecraft.getInstance()
                    .getResourceManager().getResource(texture);
            if (resource.isPresent()) {
                try (var in = resource.get().open();
                     var img = NativeImage.read(in)) {
                    // Animated textures pack frames vertically; sample the first square.
                    int w = Math.max(1, img.getWidth());
                    int h = Math.min(Math.max(1, img.getHeight()), w);
                    int[] px = new int[w * h];
                    for (int y = 0; y < h; y++)
                        for (int x = 0; x < w; x++)
                            px[y * w + x] = img.getPixel(x, y);
                    return buildPalette(px, n);
                }
            }
        } catch (Throwable ignored) {
        }
        // An empty result is the only failure signal; ensureLoaded replaces it with the fallback.
        return new int[0];
    }

    /** Key the luminance in the top 32 bits so a lone sort emits them in order. */
    public static int[] buildPalette(int[] argbPixels, int n) {
        long[] keyed = new long[argbPixels.length];
        int count = 0;
        for (int p : argbPixels) {
            int a = (p >>> 24) & 0xFF;
            if (a < 128) continue; // skip mostly transparent pixels
            int r = (p >>> 16) & 0xFF, g = (p >>> 8) & 0xFF, b = p & 0xFF;
            // The weights sum to 256, so white maps to 255 and lum always fits in 0..255.
            int lum = (r * 77 + g * 151 + b * 28) >> 8; // 0.299/0.587/0.114 in Q8
            // lum is never negative, so a plain signed sort orders by luminance, with ties broken
            // by the packed RGB.
            keyed[count++] = ((long) lum << 32) | ((long) r << 16) | ((long) g << 8) | b;
        }
        if (count == 0) return new int[0];
        long[] used = Arrays.copyOf(keyed, count);
        Arrays.sort(used);
        // n <= 0 still yields a single entry.
        int[] out = new int[Math.max(1, n)];
        // Evenly spaced luminance ranks, trimmed by 8% at each end.
        int lo = (int) (count * 0.08f), hi = (int) (count * 0.92f);
        // Very small counts (for example count 1, where both bounds truncate to 0) fall back to
        // the full range.
        if (hi <= lo) {
            lo = 0;
            hi = count - 1;
        }
        for (int i = 0; i < out.length; i++) {
            // A single output uses lo and avoids dividing by zero.
            int idx = out.length == 1 ? lo
                    : lo + (int) ((long) (hi - lo) * i / (out.length - 1));
            // The mask drops the luminance key and keeps only the RGB.
            out[i] = (int) (used[Math.min(idx, count - 1)] & 0xFFFFFF);
        }
        return out;
    }

    /**
     * Per-blade colour grain: three independent hashes jitter hue, saturation (~±5%) and
     * brightness (~±8%), scaled by {@code grain} (0 = off).
     */
    public static int grained(int rgb, float seed, float grain) {
        // Any grain <= 0, negative included, returns the colour unchanged.
        if (grain <= 0f) return rgb;
        float h1 = frac(seed * 12.9898f) * 2f - 1f;
        float h2 = frac(seed * 78.233f) * 2f - 1f;
        float h3 = frac(seed * 37.719f) * 2f - 1f;
        float rf = (rgb >> 16) & 0xFF, gf = (rgb >> 8) & 0xFF, bf = rgb & 0xFF;
        // Hue: rotate about the grey axis through the channel differences.
        float a = h1 * 0.0873f * grain * 0.57735f; // radians, scaled by 1/sqrt(3)
        float nr = rf + a * (gf - bf);
        float ng = gf + a * (bf - rf);
        float nb = bf + a * (rf - gf);
        // Saturation and brightness about the luminance.
        float s = 1f + h3 * 0.05f * grain;
        float v = 1f + h2 * 0.08f * grain;
        float lum = 0.299f * nr + 0.587f * ng + 0.114f * nb;
        nr = (lum + (nr - lum) * s) * v;
        ng = (lum + (ng - lum) * s) * v;
        nb = (lum + (nb - lum) * s) * v;
        // Rotation and scaling can leave 0..255, so each channel is clamped.
        int ri = Math.round(nr), gi = Math.round(ng), bi = Math.round(nb);
        ri = ri < 0 ? 0 : Math.min(ri, 255);
        gi = gi < 0 ? 0 : Math.min(gi, 255);
        bi = bi < 0 ? 0 : Math.min(bi, 255);
        return (ri << 16) | (gi << 8) | bi;
    }

    private static float frac(float x) { return x - (float) Math.floor(x); }

    /**
     * It has 16 entries, matching PALETTE_SIZE and the half split used by the pickers.
     */
    private static int[] fallbackPalette() {
        // Grey ramps; first half feeds blade bases, second half feeds tips.
        return new int[]{
                0x9F9F9F, 0x939393, 0x8A8A8A, 0x828282, 0x7A7A7A, 0x737373, 0x6C6C6C, 0x656565,
                0x9F9F9F, 0x8A8A8A, 0x7A7A7A, 0x6C6C6C, 0x939393, 0x828282, 0x737373, 0x656565,
        };
    }
}
