package com.garmera.grass;

/**
 * Geometry of a cross-plane plant: the two vertical planes along the block's diagonals, split into
 * height bands whose rows shift by a bend profile times the wind displacement, and the sprite
 * coordinates of their corners.
 *
 * <p>Pure: no Minecraft imports and no shared state.
 */
public final class GrassCrossGeom {

    private GrassCrossGeom() {}

    /** Half the horizontal extent of a plane along x and along z: corner to corner of the block. */
    static final float HALF = 0.5f;

    /** Height of row {@code k} of {@code bands} as a fraction of the sprite: 0 at the root, 1 at the tip. */
    public static float heightAt(int k, int bands) {
        // For example, row 1 of 4 sits at 0.25.
        return (float) k / bands;
    }

    /** A bend profile of {@code bands + 1} rows that grows with the height: row k bends by heightAt(k). */
    public static float[] linearBend(int bands) {
        float[] bend = new float[bands + 1];
        for (int k = 0; k <= bands; k++) bend[k] = heightAt(k, bands);
        return bend;
    }

    /**
     * Writes into {@code out3} the position, relative to the block's origin corner, of the corner
     * {@code side} (0 or 1) of row {@code k} on plane {@code plane}. Plane 0 runs from the (-x, -z)
     * corner to the (+x, +z) one, plane 1 from (-x, +z) to (+x, -z); both are centred on the plant
     * ({@code offX, offZ} from the block centre) and shifted by {@code bend[k]} times the
     * displacement.
     */
    public static void vertex(int plane, int k, int side, int bands, float offX, float offZ,
                              float dispX, float dispZ, float[] bend, float[] out3) {
        float sx = side == 0 ? -HALF : HALF;
        float sz = plane == 0 ? sx : -sx;
        float b = bend[k];
        out3[0] = 0.5f + offX + sx + b * dispX;
        out3[1] = heightAt(k, bands);
        out3[2] = 0.5f + offZ + sz + b * dispZ;
    }

    /** Sprite u of a plane corner: {@code u0} on side 0, {@code u1} on side 1. */
    public static float spriteU(int side, float u0, float u1) {
        return side == 0 ? u0 : u1;
    }

    /**
     * Sprite v of row {@code k}: the root at the sprite's bottom ({@code v1}), the tip at its top
     * ({@code v0}).
     */
    public static float spriteV(int k, int bands, float v0, float v1) {
        return v1 + (v0 - v1) * heightAt(k, bands);
    }
}
