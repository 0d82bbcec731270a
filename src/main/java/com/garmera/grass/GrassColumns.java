package com.garmera.grass;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Live set of grass columns around the player: grass-block tops that may carry strands.
 *
 * <p><b>Incremental by construction.</b> The recompute is spread over 8 ticks: each tick
 * re-probes only the z-rows where {@code (z & 7) == phase}, i.e. 1/8 of the grid, patching fresh
 * data into a persistent map keyed by x/z. The snapshot array is rebuilt only on ticks where some
 * column actually changed.
 */
public final class GrassColumns {

    // One top per {@code (x, z)}, so x/z double as the column key.
    public static final class Column {
        public final int x, z;
        public final int y; // top grass block (strands ride on top, at y + 1)
        public final int tint; // grass-block colormap, 0xRRGGBB
        public final int light; // packed lightmap at y+1
        /** Solid neighbours at {@code y + 1}: 1 = {@code x-1}, 2 = {@code x+1}, 4 = {@code z-1}, 8 = {@code z+1}. */
        public final int aoMask;
        /**
         * Falloff factor from nearby vegetation (see {@link GrassSpread}); 1 when spreading from
         * plants is off.
         */
        public final float spread;

        /**
         * Spread defaults to 1, the value used when spreading from plants is off.
         */
        Column(int x, int z, int y, int tint, int light, int aoMask) {
            this(x, z, y, tint, light, aoMask, 1f);
        }

        Column(int x, int z, int y, int tint, int light, int aoMask, float spread) {
            this.x = x;
            this.z = z;
            this.y = y;
            this.tint = tint;
            this.light = light;
            this.aoMask = aoMask;
            this.spread = spread;
        }
    }

    /** Persistent map: column key to its current top. Mutated in place; never rebuilt whole. */
    private final HashMap<Long, Column> map = new HashMap<>();

    /**
     * Flat array view of {@link #map}, replaced atomically when membership changes so background
     * builders can walk a stable snapshot without touching the live map.
     */
    private volatile Column[] snapshot = new Column[0];

    /** Level identity; a change means the world changed, so the map is dropped wholesale. */
    private ClientLevel lastLevel;

    /** Rotor: which z-row group this tick re-probes (1/8 of the grid per tick). */
    private int phase;

    /**
     * Volatile, so threads that read it outside tick see each bump.
     */
    private volatile long generation;

    public Column[] snapshot() {
        return snapshot;
    }

    /** Bumped whenever the snapshot is replaced or the set is cleared. */
    public long generation() {
        return generation;
    }

    /** Drop everything. */
    public void clear() {
        // Bumps the generation even when the set is already empty, so anything keyed on the
        // generation treats the set as new.
        map.clear();
        snapshot = new Column[0];
        generation++;
    }

    /**
     * Re-probes this tick's 1/8 slice of the square around the player and patches it into the
     * map; columns outside the square plus a margin are evicted on the {@code phase == 0} tick.
     * Clears everything when the level changes or goes away.
     */
    public void tick(Minecraft client) {
        ClientLevel world = client.level;
        if (world == null || client.player == null) {
            // Clears once on losing the level, then stays idle until a level returns.
            if (lastLevel != null) {
                clear();
                lastLevel = null;
            }
            return;
        }

        // Compared by identity: any new ClientLevel instance drops the map.
        if (world != lastLevel) {
            clear();
            lastLevel = world;
        }
        boolean changed = false;

        // Radius is clamped to 4..256. At r 64 the square is 129 × 129, and each tick probes 16 or
        // 17 rows of 129 columns.
        final int r = Math.max(4, Math.min(256, GrassConfig.radius));
        BlockPos p = client.player.blockPosition();
        final int px = p.getX(), pz = p.getZ();
        // 8-phase rotor, matched by the {@code z & 7} row mask below.
        phase = (phase + 1) & 7;

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // Last looked-up chunk; consecutive x in a row usually share it.
        ChunkAccess chunk = null;
        // MIN_VALUE forces a lookup on the first column, since x >> 4 never reaches it.
        int ccx = Integer.MIN_VALUE, ccz = Integer.MIN_VALUE;

        for (int z = pz - r; z <= pz + r; z++) {
            if ((z & 7) != phase) continue;
            // The arithmetic shift floors, so z -1 lies in chunk -1, not chunk 0.
            final int chz = z >> 4;
            for (int x = px - r; x <= px + r; x++) {
                final int chx = x >> 4;
                if (chx != ccx || chz != ccz) {
                    chunk = world.getChunk(chx, chz);
                    ccx = chx;
                    ccz = chz;
                }

                // A missing chunk removes the column, the same as a failed probe.
                Column c = chunk == null ? null :
                        probe(world, chunk, x, z, mp);

                final long key = key(x, z);
                if (c == null) {
                    if (map.remove(key) != null) changed = true;
                } else {
                    Column prev = map.put(key, c);
                    // put always stores the new object, but changed is set only for new keys or
                    // differing data, so unchanged rows do not rebuild the snapshot.
                    if (!sameData(prev, c)) changed = true;
                }
            }
        }

        // Runs on one tick in eight. Columns outside the square are no longer probed; they keep
        // their last data until they are more than r + 2 away.
        if (phase == 0) {
            // Evict columns outside the square, with a small margin.
            int keep = r + 2;
            changed |= map.values().removeIf(
                    c -> Math.abs(c.x - px) > keep || Math.abs(c.z - pz) > keep);
        }

        if (changed) {
            // A fresh array on each change, so anyone holding the previous array is unaffected.
            snapshot = map.values().toArray(new Column[0]);
            generation++;
        }
    }

    /** Whether both columns exist and carry identical data. */
    private static boolean sameData(Column a, Column b) {
        // A null prev, meaning a new key, counts as a change.
        return a != null
                && b != null
                && a.x == b.x
                && a.z == b.z
                && a.y == b.y
                && a.tint == b.tint
                && a.light == b.light
                && a.aoMask == b.aoMask
                && a.spread == b.spread;
    }

    /**
     * Strand top-y at {@code (x, z)}: scans from one above to one below the
     * {@code MOTION_BLOCKING_NO_LEAVES} height for a {@link Blocks#GRASS_BLOCK}. The first one
     * found qualifies if the block above is air, a dry vegetation block (when growing under or
     * spreading from plants is enabled), or a dry vanilla grass or fern plant (when world grass is
     * enabled). {@link Integer#MIN_VALUE} if no qualifying column.
     */
    static int grassTopY(ClientLevel world, ChunkAccess chunk, int x, int z, BlockPos.MutableBlockPos mp) {
        // The heightmap takes chunk-local coordinates 0..15.
        int hy = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
        // Scans top-down over three blocks, so the highest grass block in that window is the one
        // judged.
        for (int y = hy + 1; y >= hy - 1; y--) {
            mp.set(x, y, z);
            if (world.getBlockState(mp).getBlock() != Blocks.GRASS_BLOCK) continue;
            // Does this column qualify?
            mp.set(x, y + 1, z);
            BlockState above = world.getBlockState(mp);
            if (!above.isAir()) {
                boolean fluidEmpty = above.getFluidState().isEmpty();
                boolean vegAllowed =
                        (GrassConfig.growUnderPlants || GrassConfig.spreadFromPlants)
                                && above.getBlock() instanceof VegetationBlock
                                && fluidEmpty;
                boolean grassSeed =
                        GrassConfig.worldGrass && fluidEmpty && isWorldGrassPlant(above.getBlock());
                // The first grass block found decides: a disqualified top yields no column without
                // looking lower.
                if (!vegAllowed && !grassSeed) return Integer.MIN_VALUE;
            }
            return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Probe one column: its strand top, spread, light, solid-neighbour mask and biome tint, or
     * {@code null} if it carries no strands.
     */
    private static Column probe(
            ClientLevel world, ChunkAccess chunk, int x, int z, BlockPos.MutableBlockPos mp) {
        int y = grassTopY(world, chunk, x, z, mp);
        if (y == Integer.MIN_VALUE) return null;
        // Stomped columns carry no strands.
        if (StompState.isStomped(x, y, z)) return null;
        // Spread from vegetation: the distance to the nearest plant within the radius sets this
        // column's falloff factor; a column at zero is dropped.
        float spread = 1f;
        // The neighbour disc search runs only when spreading is on; otherwise spread stays 1.
        if (GrassConfig.spreadFromPlants) {
            final int py = y + 1; // plants stand on the top grass block
            // Spread radius is clamped to 2..8 and falloff to 0.5..3.
            final int r = Math.max(2, Math.min(8, GrassConfig.spreadRadius));
            float nearest =
                    GrassSpread.discNearest(
                            r, (dx, dz) -> isVegetation(world, mp, x + dx, py, z + dz));
            spread = GrassSpread.falloff(nearest, r, clampF(GrassConfig.spreadFalloff, 0.5f, 3f));
            if (spread <= 0f) return null;
        }
        // Light at the strand block itself (one above the grass).
        mp.set(x, y + 1, z);
        int light = LevelRenderer.getLightCoords(world, mp);
        // Baked ambient occlusion: bit set where a solid-rendering neighbour sits at strand height
        // ({@code x-1, x+1, z-1, z+1} = bits 0..3).
        int aoMask = 0;
        mp.set(x - 1, y + 1, z);
        if (world.getBlockState(mp).isSolidRender()) aoMask |= 1;
        mp.set(x + 1, y + 1, z);
        if (world.getBlockState(mp).isSolidRender()) aoMask |= 2;
        mp.set(x, y + 1, z - 1);
        if (world.getBlockState(mp).isSolidRender()) aoMask |= 4;
        mp.set(x, y + 1, z + 1);
        if (world.getBlockState(mp).isSolidRender()) aoMask |= 8;
        // On the grass block: the biome grass colormap.
        mp.set(x, y, z);
        // Masks to 0xRRGGBB, dropping any high byte, as Column.tint expects.
        int tint = BiomeColors.getAverageGrassColor(world, mp) & 0xFFFFFF;
        return new Column(x, z, y, tint, light, aoMask, spread);
    }

    static boolean isWorldGrassPlant(Block b) {
        return b == Blocks.SHORT_GRASS || b == Blocks.TALL_GRASS || b == Blocks.FERN || b == Blocks.LARGE_FERN;
    }

    public static boolean isHiddenShortGrass(BlockState state) {
        return state.getBlock() == Blocks.SHORT_GRASS;
    }

    /** Whether the block at {@code (bx, by, bz)} is a vegetation block without fluid. */
    private static boolean isVegetation(ClientLevel world, BlockPos.MutableBlockPos mp, int bx, int by, int bz) {
        mp.set(bx, by, bz);
        BlockState s = world.getBlockState(mp);
        return s.getBlock() instanceof VegetationBlock && s.getFluidState().isEmpty();
    }

    private static float clampF(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    // Whether pos is a grass block that is the strand top of its column.
    static boolean isStrandColumn(ClientLevel world, BlockPos pos) {
        if (world.getBlockState(pos).getBlock() != Blocks.GRASS_BLOCK) return false;
        // Uses the same grassTopY rule as the tick. Stomp state and spread are not checked here.
        LevelChunk chunk = world.getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return false;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        return grassTopY(world, chunk, pos.getX(), pos.getZ(), mp) == pos.getY();
    }

    // Re-probe one (x, z) column and patch the map. No-op if there is no level or chunk.
    public void reprobeColumn(int x, int z) {
        // Reads the client's current level, not lastLevel, and does no eviction. It bumps the
        // generation only when the column's data changed.
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        LevelChunk chunk = world.getChunk(x >> 4, z >> 4);
        if (chunk == null) return;
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        Column c = probe(world, chunk, x, z, mp);
        long k = key(x, z);
        boolean changed;
        if (c == null) {
            changed = map.remove(k) != null;
        } else {
            Column prev = map.put(k, c);
            changed = !sameData(prev, c);
        }
        if (changed) {
            snapshot = map.values().toArray(new Column[0]);
            generation++;
        }
    }

    private static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32. Masking z stops a negative z from
        // sign-extending over x; without it, every (x, -1) would map to -1.
        return ((x & 0xFFFFFFFFL) << 32) | (z & 0xFFFFFFFFL);
    }
}
