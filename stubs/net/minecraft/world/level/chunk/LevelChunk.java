// Stand-in for Minecraft (no registry serves it): a 16x16 column of sections holding the blocks the host set.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    private final LevelChunkSection[] sections = new LevelChunkSection[Level.HEIGHT >> 4];
    private final boolean empty;

    public LevelChunk(Level level, ChunkPos pos) {
        this(level, pos, false);
    }

    /** {@code empty} marks the all-air chunk a level hands out for one it does not hold ({@link EmptyLevelChunk}). */
    protected LevelChunk(Level level, ChunkPos pos, boolean empty) {
        this.level = level;
        this.pos = pos;
        this.empty = empty;
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection();
    }

    public ChunkPos getPos() { return pos; }

    public int getMinY() { return Level.MIN_Y; }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    /** True for the stand-in of a chunk the level does not hold. */
    public boolean isEmpty() { return empty; }

    /** Section index of block Y; outside 0..23 when Y is outside the level. */
    public int getSectionIndex(int y) { return (y >> 4) - (Level.MIN_Y >> 4); }

    /** Section Y (block Y >> 4) of a section index. */
    public int getSectionYFromSectionIndex(int index) { return index + (Level.MIN_Y >> 4); }

    /** X and Z are world coordinates inside this chunk; outside the height range is air. */
    @Override
    public BlockState getBlockState(BlockPos p) {
        int si = getSectionIndex(p.getY());
        if (si < 0 || si >= sections.length) return Blocks.AIR.defaultBlockState();
        return sections[si].getBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15);
    }

    /** Host side (through Level.setBlock): X and Z are world coordinates inside this chunk. */
    public void setBlockState(BlockPos p, BlockState state) {
        int si = getSectionIndex(p.getY());
        if (si < 0 || si >= sections.length) return;
        sections[si].setBlockState(p.getX() & 15, p.getY() & 15, p.getZ() & 15, state);
    }

    /** Biome at biome-cell (quart) coordinates: the level's biome of column (qx * 4, qz * 4). */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        return level.getBiome(new BlockPos(quartX << 2, quartY << 2, quartZ << 2));
    }

    /** Heightmaps are computed on demand, so always ready. */
    public boolean hasPrimedHeightmap(Heightmap.Types type) { return true; }

    /**
     * Y of the topmost block of column (localX, localZ) that counts for the type, or one below
     * {@link Level#MIN_Y} when none does.
     */
    public int getHeight(Heightmap.Types type, int localX, int localZ) {
        int lx = localX & 15, lz = localZ & 15;
        for (int si = sections.length - 1; si >= 0; si--) {
            LevelChunkSection sec = sections[si];
            if (sec.hasOnlyAir()) continue;
            for (int ly = 15; ly >= 0; ly--) {
                BlockState s = sec.getBlockState(lx, ly, lz);
                boolean motion = s.blocksMotion() || !s.getFluidState().isEmpty();
                boolean counts = switch (type) {
                    case MOTION_BLOCKING -> motion;
                    case MOTION_BLOCKING_NO_LEAVES -> motion && !s.is(BlockTags.LEAVES);
                    case WORLD_SURFACE -> !s.isAir();
                };
                if (counts) return Level.MIN_Y + (si << 4) + ly;
            }
        }
        return Level.MIN_Y - 1;
    }
}
