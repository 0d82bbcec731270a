/*
 * Takes an immutable copy of one 16x16x16 chunk section for the light builder. It keeps one byte
 * per block, set to 255 for solid-rendering blocks, and a compact list of light-emitting blocks,
 * each packed into a short. Sections with neither share the EMPTY instance, and a section with
 * emitters but no solid blocks keeps a null occupancy array instead of 4096 zero bytes.
 */
package com.garmera.light;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class LightSectionSnapshot {
    private static final short[] NO_SOURCES = new short[0];

    public static final LightSectionSnapshot EMPTY =
            new LightSectionSnapshot(null, NO_SOURCES);

    private final byte[] occupancy;
    private final short[] sources;

    private LightSectionSnapshot(byte[] occupancy, short[] sources) {
        this.occupancy = occupancy;
        this.sources = sources;
    }

    public int occupancyAt(int x, int y, int z) {
        if (occupancy == null) {
            return 0;
        }
        // Blocks are indexed y first, then z, then x, each in 0..15; for x=3, z=2, y=1 the index
        // is 256 + 32 + 3 = 291.
        return occupancy[(y << 8) | (z << 4) | x] & 0xFF;
    }

    public boolean isEmpty() {
        return occupancy == null && sources.length == 0;
    }

    /**
     * Returns the internal array without copying it, so callers must not write to it.
     */
    public short[] sources() {
        return sources;
    }

    public static int sourceLocalIndex(short packed) {
        return packed & 0xFFF;
    }

    /**
     * The short is signed, so a luminance of 8 or more makes the packed value negative, and the
     * mask after the shift removes the sign bits. For example, luminance 15 at index 291 packs to
     * 0xF123, shifts to -1, and masks back to 15.
     */
    public static int sourceLuminance(short packed) {
        return (packed >> 12) & 0xF;
    }

    public static LightSectionSnapshot capture(LevelChunkSection section) {
        if (section == null || section.hasOnlyAir()) {
            return EMPTY;
        }
        byte[] occ = null;
        short[] src = null;
        int srcCount = 0;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = section.getBlockState(x, y, z);
                    if (state.isAir()) {
                        continue;
                    }
                    if (state.isSolidRender()) {
                        if (occ == null) {
                            occ = new byte[4096];
                        }
                        occ[(y << 8) | (z << 4) | x] = (byte) 0xFF;
                    }
                    int lum = state.getLightEmission();
                    if (lum > 0) {
                        if (src == null) {
                            // Source storage starts at 16 entries and doubles whenever it is full;
                            // the copy after the loop trims it to the exact count.
                            src = new short[16];
                        } else if (srcCount == src.length) {
                            short[] grown = new short[src.length * 2];
                            System.arraycopy(src, 0, grown, 0, srcCount);
                            src = grown;
                        }
                        // low 12 bits: local block index, high 4 bits: luminance
                        src[srcCount++] = (short) ((y << 8) | (z << 4) | x
                                | (Math.min(lum, 15) << 12));
                    }
                }
            }
        }
        if (occ == null && srcCount == 0) {
            return EMPTY;
        }
        short[] outSrc = NO_SOURCES;
        if (srcCount > 0) {
            outSrc = new short[srcCount];
            System.arraycopy(src, 0, outSrc, 0, srcCount);
        }
        return new LightSectionSnapshot(occ, outSrc);
    }
}
