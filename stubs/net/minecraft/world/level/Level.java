// Stand-in for Minecraft (no registry serves it): a world holding the chunks, biomes, rain and time the host sets.
package net.minecraft.world.level;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;

/** Host-side methods are listed on {@link net.minecraft.client.multiplayer.ClientLevel}. */
public class Level implements BlockGetter {
    /** Lowest block Y. */
    public static final int MIN_Y = -64;
    /** Height in blocks: 24 sections of 16. */
    public static final int HEIGHT = 384;
    /** Sea level of the host's worlds. */
    public static final int SEA_LEVEL = 63;

    private static final DimensionType OVERWORLD = new DimensionType(false);
    private static final ResourceKey<Level> OVERWORLD_KEY = ResourceKey.of(Identifier.withDefaultNamespace("overworld"));

    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final Map<Long, Biome> biomes = new ConcurrentHashMap<>();
    private volatile float rainLevel;
    private volatile long gameTime, dayTime;
    private volatile ResourceKey<Level> dimension = OVERWORLD_KEY;

    /** The stored chunk, or a new empty chunk that is not kept when none was created. */
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        ChunkPos cp = new ChunkPos(chunkX, chunkZ);
        LevelChunk c = chunks.get(cp);
        return c != null ? c : new EmptyLevelChunk(this, cp);
    }

    /** Highest block Y. */
    public int getMaxY() { return MIN_Y + HEIGHT - 1; }

    /** Section Y (block Y >> 4) of the lowest section. */
    public int getMinSectionY() { return MIN_Y >> 4; }

    public int getSectionsCount() { return HEIGHT >> 4; }

    /** Index into a chunk's sections of section Y; outside 0..23 when outside the level. */
    public int getSectionIndexFromSectionY(int sectionY) { return sectionY - getMinSectionY(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk c = chunks.get(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        return c == null ? Blocks.AIR.defaultBlockState() : c.getBlockState(pos);
    }

    /** The biome of the column (Y is ignored). */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biomes.getOrDefault(columnKey(pos.getX(), pos.getZ()), Biomes.PLAINS).holder();
    }

    public float getRainLevel(float partialTick) { return rainLevel; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    /** The overworld's clock: this level's day time. */
    public long getOverworldClockTime() { return dayTime; }

    public int getSeaLevel() { return SEA_LEVEL; }

    /** True for the client's own copy of the world. */
    public boolean isClientSide() { return false; }

    /** The dimension the level is: the overworld unless the host says otherwise. */
    public ResourceKey<Level> dimension() { return dimension; }

    /** Always the overworld's: no ceiling. */
    public DimensionType dimensionType() { return OVERWORLD; }

    /**
     * Sky light: 15 above the top block of the column that blocks motion (leaves let the sky
     * through), 0 at and below it; an empty column is open to the sky.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        LevelChunk c = chunks.get(new ChunkPos(pos.getX() >> 4, pos.getZ() >> 4));
        int top = c == null ? MIN_Y - 1 : c.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        return pos.getY() > top ? 15 : 0;
    }

    // ---- host side ----

    /**
     * Places a block, creating its chunk if needed, and then calls {@link #sendBlockUpdated}. False
     * (nothing placed) outside the height range.
     */
    public boolean setBlock(int x, int y, int z, BlockState state) {
        if (y < MIN_Y || y >= MIN_Y + HEIGHT) return false;
        BlockPos pos = new BlockPos(x, y, z);
        BlockState old = getBlockState(pos);
        chunks.computeIfAbsent(new ChunkPos(x >> 4, z >> 4), cp -> new LevelChunk(this, cp)).setBlockState(pos, state);
        sendBlockUpdated(pos, old, state, 3);
        return true;
    }

    /** Told of every block set; does nothing here. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}

    public boolean setBlock(BlockPos pos, BlockState state) {
        return setBlock(pos.getX(), pos.getY(), pos.getZ(), state);
    }

    /** Sets the biome of column (x, z); unset columns are plains. */
    public void setBiome(int x, int z, Biome biome) { biomes.put(columnKey(x, z), biome); }

    public void setRainLevel(float rainLevel) { this.rainLevel = rainLevel; }

    public void setDayTime(long dayTime) { this.dayTime = dayTime; }

    /** The level becomes another dimension (as when the player travels there). */
    public void setDimension(ResourceKey<Level> dimension) { this.dimension = dimension; }

    /** Advances game time and day time by one tick. */
    public void tick() {
        gameTime++;
        dayTime++;
    }

    /** Every chunk created so far (live, unmodifiable view). */
    public Collection<LevelChunk> chunks() { return Collections.unmodifiableCollection(chunks.values()); }

    private static long columnKey(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
}
