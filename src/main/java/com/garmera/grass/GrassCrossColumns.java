package com.garmera.grass;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * Live set of the ground-cover plants near the player, which {@link GrassCrossRenderer} draws in
 * vanilla's place: the lower block of every plant {@link GroundCover} registers, with where vanilla
 * draws it in its block, its tint and its light.
 *
 * <p>Incremental like {@link GrassColumns}: each tick re-probes the z-rows where
 * {@code (z & 7) == phase} of the square reaching {@link GrassCrossFacadeMath#nearCap} around the
 * player and patches a persistent map keyed by x/z; the snapshot array is replaced only on ticks
 * where some plant changed. It stays empty while the mod does not own the ground cover.
 */
public final class GrassCrossColumns {

    /** One plant; a column holds at most one. */
    public static final class Cross {
        /** The plant's block (the lower one of a two-block plant). */
        public final int x, y, z;
        /** Where vanilla draws the plant in its block: its model offset from the block centre. */
        public final float offX, offZ;
        public final GroundCover.Plant plant;
        /** Biome grass colour (0xRRGGBB) of a tinted plant; white for an untinted one. */
        public final int tint;
        /** Packed light of the plant's block, and of the block above it (the upper half of a double plant). */
        public final int light, light2;

        Cross(int x, int y, int z, float offX, float offZ, GroundCover.Plant plant, int tint, int light, int light2) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.offX = offX;
            this.offZ = offZ;
            this.plant = plant;
            this.tint = tint;
            this.light = light;
            this.light2 = light2;
        }
    }

    /** Column key to its plant. Only tick and clear touch it. */
    private final HashMap<Long, Cross> map = new HashMap<>();

    /** Flat view of {@link #map}, replaced whole on a change so the renderer reads a stable array. */
    private volatile Cross[] snapshot = new Cross[0];

    /** Level identity; a new level drops the map. */
    private ClientLevel lastLevel;

    /** Rotor: which z-row group this tick re-probes (1/8 of the square per tick). */
    private int phase;

    public Cross[] snapshot() {
        return snapshot;
    }

    /** Drop everything. */
    public void clear() {
        map.clear();
        snapshot = new Cross[0];
    }

    /**
     * Re-probes this tick's 1/8 slice of the square around the player and patches it into the map;
     * plants outside the square plus a margin are evicted on the {@code phase == 0} tick. Empties
     * the set while the mod does not own the ground cover or no level is loaded.
     */
    public void tick(Minecraft client) {
        ClientLevel world = client.level;
        if (!GrassStrands.ownsGroundCover() || world == null || client.player == null) {
            // Cleared once; the set then stays empty until the cover is owned again.
            if (snapshot.length != 0 || !map.isEmpty()) clear();
            lastLevel = null;
            return;
        }
        if (world != lastLevel) {
            clear();
            lastLevel = world;
        }
        boolean changed = false;
        final int r = GrassCrossFacadeMath.nearCap(GrassConfig.radius);
        BlockPos p = client.player.blockPosition();
        final int px = p.getX(), pz = p.getZ();
        phase = (phase + 1) & 7;

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // Last looked-up chunk; consecutive x in a row usually share it.
        ChunkAccess chunk = null;
        int ccx = Integer.MIN_VALUE, ccz = Integer.MIN_VALUE;
        for (int z = pz - r; z <= pz + r; z++) {
            if ((z & 7) != phase) continue;
            final int chz = z >> 4;
            for (int x = px - r; x <= px + r; x++) {
                final int chx = x >> 4;
                if (chx != ccx || chz != ccz) {
                    chunk = world.getChunk(chx, chz);
                    ccx = chx;
                    ccz = chz;
                }
                Cross c = chunk == null ? null : probe(world, chunk, x, z, mp);
                long key = key(x, z);
                if (c == null) {
                    if (map.remove(key) != null) changed = true;
                } else if (!sameData(map.put(key, c), c)) {
                    changed = true;
                }
            }
        }
        if (phase == 0) {
            int keep = r + 2;
            changed |= map.values().removeIf(c -> Math.abs(c.x - px) > keep || Math.abs(c.z - pz) > keep);
        }
        if (changed) snapshot = map.values().toArray(new Cross[0]);
    }

    /**
     * The ground-cover plant of column (x, z), or null. Plants do not block motion, so one stands
     * just above the {@code MOTION_BLOCKING_NO_LEAVES} height, the ground (under leaves too); a lone
     * upper half there is not a plant of its own. {@code mp} is a caller-owned scratch cursor.
     */
    static Cross probe(ClientLevel world, ChunkAccess chunk, int x, int z, BlockPos.MutableBlockPos mp) {
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
        BlockState state = world.getBlockState(mp.set(x, y, z));
        GroundCover.Plant plant = GroundCover.of(state);
        if (plant == null || GroundCover.isUpperHalf(state)) return null;
        Vec3 off = state.getOffset(mp);
        int tint = plant.tinted ? BiomeColors.getAverageGrassColor(world, mp) & 0xFFFFFF : 0xFFFFFF;
        int light = LevelRenderer.getLightCoords(world, mp);
        // Only a double plant draws an upper sprite, lit by the block above.
        int light2 = plant.spriteTop != null ? LevelRenderer.getLightCoords(world, mp.set(x, y + 1, z)) : light;
        return new Cross(x, y, z, (float) off.x, (float) off.z, plant, tint, light, light2);
    }

    /** Whether both plants exist and carry identical data. */
    static boolean sameData(Cross a, Cross b) {
        return a != null && b != null
                && a.x == b.x && a.y == b.y && a.z == b.z && a.offX == b.offX && a.offZ == b.offZ
                && a.plant == b.plant && a.tint == b.tint && a.light == b.light && a.light2 == b.light2;
    }

    static long key(int x, int z) {
        // The mask stops a negative z from sign-extending over x.
        return ((x & 0xFFFFFFFFL) << 32) | (z & 0xFFFFFFFFL);
    }
}
