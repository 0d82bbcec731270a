package com.garmera.dust;

import net.minecraft.core.BlockPos;
import net.minecraft.core.QuartPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Immutable per-chunk ground snapshot for {@link DustSurfaceStore} — packed
 * per-column into two small arrays: the dust kind and the surface height.
 */
public final class DustChunkSnapshot {
    /** Kind values stored per column. */
    public static final byte KIND_NONE = 0;        // not a dust source (dustiness 0)
    public static final byte KIND_SAND = 1;
    public static final byte KIND_RED_SAND = 2;
    public static final byte KIND_SUSPICIOUS_SAND = 3;
    public static final byte KIND_GRAVEL = 4;      // gravel and suspicious gravel
    public static final byte KIND_COARSE_DIRT = 5;
    public static final byte KIND_WATER = 6;       // water surface

    /** Per-kind dustiness for the dust field: sand family full, gravel and
     *  coarse dirt lower. Index = kind byte. */
    private static final float[] DUSTINESS = { 0f, 1f, 1f, 1f, 0.3f, 0.2f, 0f };

    /** Returned by {@link #heightAt} for a column without a surface; the
     *  ground field encodes it as 0. */
    public static final int HEIGHT_NONE = Integer.MIN_VALUE;

    public final int chunkX;
    public final int chunkZ;

    private final byte[] kind;   // idx -> KIND_*
    private final short[] height; // idx -> surface Y as short, NONE for no surface

    private DustChunkSnapshot(int chunkX, int chunkZ, byte[] kind, short[] height) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.kind = kind;
        this.height = height;
    }

    /**
     * Row-major 16×16 layout: local (3, 2) maps to 2·16 + 3 = 35. Callers pass 0..15; wider values
     * index past the 256-entry arrays or land on another column.
     */
    private static int idx(int localX, int localZ) {
        return localZ << 4 | localX;
    }

    public byte kindAt(int localX, int localZ) {
        return kind[idx(localX, localZ)];
    }

    /** The ground column top Y, or {@link #HEIGHT_NONE}. */
    public int heightAt(int localX, int localZ) {
        short h = height[idx(localX, localZ)];
        // The stored short marker is widened back to HEIGHT_NONE, so callers never see the raw
        // sentinel.
        return h == NONE ? HEIGHT_NONE : h;
    }

    /**
     * Kinds outside the table, including negatives, read as dustiness 0; a new KIND_ constant
     * needs a matching DUSTINESS entry.
     */
    public static float dustiness(byte kind) {
        return kind >= 0 && kind < DUSTINESS.length ? DUSTINESS[kind] : 0f;
    }

    /**
     * Heights are stored as shorts, and -32768 is reserved for this marker.
     */
    private static final short NONE = Short.MIN_VALUE;

    /**
     * Capture a packed snapshot of a chunk.
     *
     * <p>Per column: the surface Y from the motion-blocking (no leaves)
     * heightmap, and the dust kind of the block at that surface. Dust kinds
     * other than water only count inside desert biomes.
     */
    public static DustChunkSnapshot capture(LevelChunk chunk) {
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        int minY = chunk.getMinY();
        byte[] kind = new byte[256];
        short[] height = new short[256];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int i = idx(lx, lz);
                int topY = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
                // A column whose top lies below minY has no block to read, so it gets no surface
                // and no kind.
                if (topY < minY) {
                    height[i] = NONE;
                    kind[i] = KIND_NONE;
                    continue;
                }
                // Step down through bamboo and bamboo saplings (at most 32
                // blocks) so the surface is the ground beneath them.
                pos.set(baseX + lx, topY, baseZ + lz);
                BlockState topState = chunk.getBlockState(pos);
                // topY > minY keeps the step-down inside the chunk; after 32 steps the loop stops
                // even on bamboo, which then classifies as KIND_NONE.
                for (int guard = 0; topY > minY && guard++ < 32
                        && (topState.is(Blocks.BAMBOO) || topState.is(Blocks.BAMBOO_SAPLING)); ) {
                    topY--;
                    pos.set(baseX + lx, topY, baseZ + lz);
                    topState = chunk.getBlockState(pos);
                }
                height[i] = (short) topY;
                // the block AT topY is the surface block.
                pos.set(baseX + lx, topY, baseZ + lz);
                byte k = kindOf(chunk.getBlockState(pos));
                // Outside a desert, only water keeps its kind.
                if (k != KIND_NONE && k != KIND_WATER
                        && !chunk.getNoiseBiome(QuartPos.fromBlock(baseX + lx), QuartPos.fromBlock(topY),
                                QuartPos.fromBlock(baseZ + lz)).is(Biomes.DESERT)) {
                    k = KIND_NONE;
                }
                kind[i] = k;
            }
        }
        return new DustChunkSnapshot(chunk.getPos().x(), chunk.getPos().z(), kind, height);
    }

    /**
     * The fluid state is tested before the block, so a waterlogged block reads as water, not as
     * its own kind.
     */
    private static byte kindOf(BlockState state) {
        // Water surfaces get their own kind.
        if (state.getFluidState().is(FluidTags.WATER)) {
            return KIND_WATER;
        }
        Block b = state.getBlock();
        if (b == Blocks.SAND) {
            return KIND_SAND;
        }
        if (b == Blocks.RED_SAND) {
            return KIND_RED_SAND;
        }
        if (b == Blocks.SUSPICIOUS_SAND) {
            return KIND_SUSPICIOUS_SAND;
        }
        if (b == Blocks.GRAVEL) {
            return KIND_GRAVEL;
        }
        if (b == Blocks.SUSPICIOUS_GRAVEL) {
            return KIND_GRAVEL;
        }
        if (b == Blocks.COARSE_DIRT) {
            return KIND_COARSE_DIRT;
        }
        return KIND_NONE;
    }
}
