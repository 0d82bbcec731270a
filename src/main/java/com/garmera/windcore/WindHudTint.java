package com.garmera.windcore;

/**
 * The wind-readout dial's alpha blend and packing, as pure functions.
 *
 * <p>The fade is written in the alpha channel with the RGB held at white, so multiplying the packed
 * color into other colors scales only their opacity and leaves their color untouched.
 */
public final class WindHudTint {

    /** White RGB — multiplies through a color untouched. */
    private static final int WHITE_RGB = 0x00FFFFFF;

    private WindHudTint() {}

    /**
     * Compose the readout's fade opacity with the dial opacity into one factor. Each input is clamped to
     * {@code [0, 1]}; NaN counts as 1.
     *
     * @return the single alpha scalar for the wind dial, in [0, 1]
     */
    public static double blend(double fadeAlpha, double dialOpacity) {
        // For example, a fade of 0.4 times a dial of 0.5 gives 0.2.
        return clamp01(fadeAlpha) * clamp01(dialOpacity);
    }

    /**
     * Pack an opacity into an ARGB color with the RGB held at white.
     *
     * @param alpha the opacity, in [0, 1] (clamped)
     * @return a packed 0xAARRGGBB color with RGB = white and AA = {@code round(alpha · FF)}
     */
    public static int packWhite(double alpha) {
        // For example, 0.2 × 255 = 51 packs as 0x33FFFFFF. Any alpha below about 0.002 rounds to 0
        // and is invisible.
        int a = (int) Math.round(clamp01(alpha) * 255.0);
        // With a at 128 or more the int is negative; only the bit pattern matters.
        return (a << 24) | WHITE_RGB;
    }

    /**
     * Pack the blend of the fade opacity and the dial opacity.
     *
     * @param fadeAlpha the opacity from {@link WindHudFade#alpha()}, in [0, 1] (clamped)
     * @param dialOpacity the dial opacity, in [0, 1] (clamped)
     */
    public static int packWhite(double fadeAlpha, double dialOpacity) {
        return packWhite(blend(fadeAlpha, dialOpacity));
    }

    /**
     * {@code true} when a packed color is fully transparent, so a caller can skip the draw.
     *
     * @param argb a packed 0xAARRGGBB color
     * @return whether the alpha byte is zero
     */
    public static boolean isInvisible(int argb) {
        // The unsigned shift keeps the sign bit from spreading, since >> would give -1 for any
        // alpha of 0x80 or more.
        return (argb >>> 24) == 0;
    }

    private static double clamp01(double value) {
        // NaN counts as 1, so an unreadable input leaves the dial drawn rather than hidden.
        if (Double.isNaN(value)) return 1.0;
        return value < 0 ? 0 : (value > 1 ? 1 : value);
    }
}
