package com.garmera.heat;

/**
 * Pure math for the world heat field: the layout, fall-off, and encoding that
 * {@link HeatFieldTexture} and the chunk capture share. Each texel holds a 16-bit
 * intensity in its first channel and a (biased) world Y in its second, so an absolute
 * Y survives below zero. No Minecraft classes; the builder and the code that uploads
 * the field live in {@link HeatFieldTexture}.
 */
public final class HeatField {

    /** Field resolution (texels per side). */
    public static final int SIZE = 512;

    /**
     * Bias added to every world Y before it is packed into the unsigned 16 bits of
     * {@link HeatFieldTexture}'s second channel, so a below-zero source does not alias
     * onto an empty column's sentinel.
     */
    public static final int BASE_Y_BIAS = 2048;

    /**
     * Sentinel encoded-Y meaning "no source in this column". {@link #encodeBaseY} never
     * returns it, so it cannot collide with a genuine source.
     */
    public static final int BASE_Y_NONE = 0;

    private HeatField() { }

    /** Column index for a world-space XZ, toroidally. */
    public static int index(int worldX, int worldZ) {
        // floorMod wraps negatives onto the field. For example, (-1, 0) gives 511 and (0, -1)
        // gives 261632. Coordinates 512 apart share a texel.
        return Math.floorMod(worldZ, SIZE) * SIZE + Math.floorMod(worldX, SIZE);
    }

    /** Linear 1-to-0 heat fall-off over a horizontal {@code [0, reach)} world-distance. */
    public static float falloff(double dist, double reach) {
        // Checking reach <= 0 first avoids dividing by zero. Distances at or past reach give 0.
        if (reach <= 0.0 || dist >= reach) return 0f;
        // For example, dist 0.5 with reach 2 gives 0.75.
        double f = 1.0 - dist / reach;
        // The clamp catches a negative dist, which would push f above 1.
        return f < 0.0 ? 0f : (f > 1.0 ? 1f : (float) f);
    }

    /**
     * Encode a fall-off result to the field's 16-bit intensity store. Rounds (not
     * truncates) and clamps; 0 is the "no heat" sentinel.
     */
    public static int encodeIntensity(float r) {
        // For example, 0.5 becomes 32768. Inputs outside 0..1 clamp to 0 or 65535.
        int v = Math.round(r * 65535f);
        return v < 0 ? 0 : (v > 65535 ? 65535 : v);
    }

    /**
     * Encode a per-source heat intensity to the capture's unsigned 8-bit byte. Rounds;
     * 0 is "no source".
     */
    public static int encodeSourceIntensity(float heat) {
        int v = Math.round(heat * 255f);
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * Encode a world Y for {@link HeatFieldTexture}'s second channel: bias into the unsigned
     * 16-bit range, clamped to at least 1 -- never 0, the "no source" sentinel. A world Y low
     * enough to bias to 0 would otherwise be indistinguishable from an empty column and lose
     * its heat.
     */
    public static int encodeBaseY(int worldY) {
        int enc = worldY + BASE_Y_BIAS;
        // For example, Y -64 encodes to 1984. Every Y at or below -2047 encodes to 1, and every Y
        // above 63487 encodes to 65535.
        return enc < 1 ? 1 : (enc > 65535 ? 65535 : enc);
    }

    /**
     * Separable box blur over the toroidal intensity field -- softens the per-column-max
     * field into a diffuse ambient heat.
     *
     * <p>Reads/writes {@code field[]}; {@code tmp[]} is caller-owned scratch. Each pass is
     * a horizontal pass followed by a vertical pass; more passes broaden the kernel at the
     * cost of linear work.
     *
     * @param field intensity field, {@code size*size}, blurred in place
     * @param tmp   same-length scratch, overwritten each pass
     * @param size  field resolution (texels per side)
     * @param radius blur radius in texels; {@code <= 0} (or {@code passes <= 0}) is a no-op
     * @param passes blur iterations
     */
    public static void boxBlurToroidal(float[] field, float[] tmp, int size, int radius, int passes) {
        // Both field and tmp must hold at least size * size floats.
        if (radius <= 0 || passes <= 0) return;
        // With radius 1, each output is the mean of 3 texels. Because edges wrap, a pass keeps the
        // field's total heat unchanged.
        final float inv = 1.0f / (2 * radius + 1);
        for (int pass = 0; pass < passes; pass++) {
            // Horizontal pass: field -> tmp.
            for (int z = 0; z < size; z++) {
                final int row = z * size;
                for (int x = 0; x < size; x++) {
                    float sum = 0f;
                    for (int k = -radius; k <= radius; k++) {
                        // Wrapping means heat near one edge bleeds onto the opposite edge.
                        sum += field[row + Math.floorMod(x + k, size)];
                    }
                    tmp[row + x] = sum * inv;
                }
            }
            // Vertical pass: tmp -> field.
            for (int x = 0; x < size; x++) {
                for (int z = 0; z < size; z++) {
                    float sum = 0f;
                    for (int k = -radius; k <= radius; k++) {
                        sum += tmp[Math.floorMod(z + k, size) * size + x];
                    }
                    field[z * size + x] = sum * inv;
                }
            }
        }
    }
}
