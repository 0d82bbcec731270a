package com.garmera.dust;

/**
 * Storage encodings of the {@code mcw_ground} field (RG16 normalized):
 *
 * <pre>
 *   Dustiness = float(x) / float(UINT16_MAX);
 *   Surface_Y = float(uint16(x) - uint16(GROUND_BIAS));
 * </pre>
 *
 * <p>A height of 0 means "no surface"; real surfaces encode to at least 1.
 */
public final class DustGroundEncode {
    private DustGroundEncode() {
    }

    /** Bias making signed surfaceY storable unsigned. */
    public static final int GROUND_BIAS = 2048;

    /** Signed surfaceY → biased uint16. {@code DustChunkSnapshot.HEIGHT_NONE} (Integer.MIN_VALUE)
     *  encodes to 0, meaning "no surface". */
    public static int encodeHeight(int surfaceY) {
        if (surfaceY == Integer.MIN_VALUE) {
            return 0; // "none"
        }
        // Y -64 encodes to 1984 and Y 319 to 2367. Y below -2047 clamps to 1, so it never collides
        // with the "none" value 0.
        int enc = surfaceY + GROUND_BIAS;
        return enc < 1 ? 1 : enc > 0xFFFF ? 0xFFFF : enc; // floor 1 so a real surface never reads none.
    }

    /** Dustiness [0,1] → uint16 (Dustiness = x / UINT16_MAX). */
    public static int encodeDustiness(float dust) {
        // 0.5 maps to round(32767.5) = 32768. Out-of-range input clamps to 0..65535.
        int v = Math.round(dust * 65535f);
        return v < 0 ? 0 : v > 65535 ? 65535 : v;
    }
}
