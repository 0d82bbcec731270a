package com.garmera.light;

/** Fixed layout for the voxel occupancy slab and the ground-cell texture. Pure constants + maths so the CPU builder and the GL wrappers agree on one coordinate system. */
public final class LightAtlas {

    private LightAtlas() {}

    /** Horizontal extent of the voxel grid around the camera (96 blocks = 32 whole 3-block cells). */
    public static final int REGION = 96;
    /** Number of 1-block y slices the voxel grid spans (64 blocks). */
    public static final int VOX_SLICES = 64;
    /** Block y-extent of the coarse 3-block ground-cell band (96 blocks, a wider vertical band than the voxels). */
    public static final int CELL_SPAN_Y = 96;

    // Slab atlas: grid laid out as a mosaic of REGION x REGION tiles inside a (8*REGION) x (8*REGION) 2D texture, one tile per y slice.
    public static final int VOX_SIZE = 8 * REGION;                 // 768
    public static final int VOX_BYTES = VOX_SIZE * VOX_SIZE;       // 589,824 bytes, one occupancy byte per voxel.

    // Ground-cell atlas: one RGBA texel per 3-block cell. Width packs 32 x-cells * 8 y-cells = 256; height packs 4 rows of 32 z-cells = 128, plus 32 rows below for the meta texel.
    public static final int CELL_W = 8 * 32;                       // 256
    public static final int CELL_H = 5 * 32;                       // 160
    public static final int CELL_BYTES = CELL_W * CELL_H * 4;      // 256*160*4 = 163,840 RGBA bytes.
    /** Cells per axis of the ground-cell grid. */
    public static final int CELLS = 32;
    /** Texel position of the meta texel. */
    public static final int META_X = 0;
    public static final int META_Y = 128;
    public static final int META_VERSION = 1;
    /** Maximum per-axis distance in blocks a source can light a cell at. */
    public static final double SOURCE_REACH = 16.0;

    /** Byte index of a voxel in the slab: the slice picks the tile, the world x/z wrap within it. */
    public static int voxIndex(int worldX, int worldZ, int slice) {
        // Slices 0..63 map to an 8x8 grid of tiles. E.g. slice 10 gives column 2, row 1; world x =
        // -5 gives lx 91 via floorMod, so px = 2 * 96 + 91 = 283.
        int col = slice % 8, row = slice / 8;
        int lx = Math.floorMod(worldX, REGION);
        int lz = Math.floorMod(worldZ, REGION);
        int px = col * REGION + lx;
        int py = row * REGION + lz;
        return py * VOX_SIZE + px;
    }

    /** Ground-cell x or z index for a world block coordinate. */
    public static int cellXZ(int world) {
        // Equals floorMod(floorDiv(world, 3), 32) because 96 = 3 * 32, so it matches the builder's
        // ring index. Range is 0..31.
        return (Math.floorMod(world, REGION) / 3);
    }

    /** Ground-cell y index for a block y, relative to this frame's voxel base. Returns -1 if outside the coarse band. */
    public static int cellY(int worldY, int voxBaseY) {
        int cy = Math.floorDiv(worldY - voxBaseY, 3);
        // The band is 32 cells (0..31) up from the base. floorDiv keeps blocks below the base
        // negative, so they return -1.
        return (cy < 0 || cy > CELL_SPAN_Y / 3 - 1) ? -1 : cy;
    }

    /** Byte offset of ground-cell (cx, cz, cy) in the cell buffer (RGBA8). The y cell picks a 32x32 tile at column cy%8, row cy/8; x = column*32 + cx, y = row*32 + cz. */
    public static int cellIndex(int cx, int cz, int cy) {
        int col = cy % 8, row = cy / 8;
        // cx, cz and cy must each be 0..31. Rows then stay within 0..127 and never reach the meta
        // row at 128.
        int px = col * CELLS + cx;       // 0..255
        int py = row * CELLS + cz;       // 0..127
        return (py * CELL_W + px) * 4;
    }

    /** Byte offset of the single metadata texel at (META_X, META_Y) in the cell buffer. */
    public static int metaIndex() { return (META_Y * CELL_W) * 4; }

    /** Biased unsigned 1-byte encoding of a position delta in blocks, in 1/8-block steps, range -16..+15.875. */
    public static int encodeOffset(double off) {
        // Steps of 0.125 with a bias of 128: -16 -> 0, 0 -> 128, +15.875 -> 255. Larger deltas
        // saturate at the ends.
        long q = Math.round(off / 0.125) + 128;
        return q < 0 ? 0 : (int) Math.min(q, 255);
    }

    public static int encodeIntensity(int level) {
        // Maps light level 0..15 to 0..255, e.g. 15 -> 255 and 7 -> 119. Out-of-range levels
        // clamp.
        int v = Math.round(level / 15.0f * 255f);
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /** Voxel base y: 32 blocks below the camera, snapped to 4-block multiples, clamped to [-64, worldTopY - 64]. */
    public static int computeVoxBaseY(double camY, int worldTopY) {
        // E.g. camY 70.3: (70.3 - 32) / 4 = 9.575, floor 9, so base 36.
        int base = (int) Math.floor((camY - 32.0) / 4.0) * 4;
        int hi = worldTopY - VOX_SLICES;
        if (base < -64) return -64;
        return Math.min(base, hi);
    }

    /** Encode the voxel base y as one byte: (voxBaseY + 64) / 4. */
    public static int metaBaseYByte(int voxBaseY) { return (voxBaseY + 64) / 4; }
}
