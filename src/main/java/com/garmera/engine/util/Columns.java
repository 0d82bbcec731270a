package com.garmera.engine.util;

/**
 * (x,z) column keys and chunk keys.
 */
public final class Columns {
    private Columns() {}

    /** x in the low 32 bits, z in the high 32. */
    public static long key(int x, int z) {
        // Masking stops sign extension: key(-1, 2) is 0x00000002FFFFFFFF, where an unmasked -1
        // would set all high bits and wipe z.
        return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32);
    }

    public static int keyX(long k) { return (int) (k & 0xFFFFFFFFL); }

    /**
     * The int cast alone restores a negative z.
     */
    public static int keyZ(long k) { return (int) ((k >>> 32) & 0xFFFFFFFFL); }

    /** Block coordinate to chunk coordinate (floor division by 16). */
    public static int toChunk(int blockCoord) { return blockCoord >> 4; }

    public static long chunkKey(int chunkX, int chunkZ) { return key(chunkX, chunkZ); }
}
