package com.garmera.grass;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * A second grass layer covering the annulus between the near-field radius and the facade radius.
 *
 * It is a sibling to {@link GrassStrands}: columns are probed at a coarse spacing, and the results are
 * cached per cell so the renderer only ever reads a flat snapshot.
 *
 * Phasing: the scan zone is carved into 8 stripes of cells along z, keyed off a running tick counter,
 * so only about an eighth of the ring is probed on a given tick. Cells that leave the annulus are
 * dropped as their stripe is swept, and a periodic sweep evicts cells left far behind by the player.
 */
public final class GrassFacade {

    /** A probed column. */
    public static final class Cell {
        public final int x, z, y, tint, light;
        Cell(int x, int z, int y, int tint, int light) {
            this.x = x; this.z = z; this.y = y; this.tint = tint; this.light = light;
        }
    }

    /**
     * Keyed by key(cx, cz) of the cell anchor. Only tick and clear touch it; render code reads the
     * snapshot array instead.
     */
    private final HashMap<Long, Cell> map = new HashMap<>();
    /** Flat render snapshot, rebuilt only when the cache changed. */
    private volatile Cell[] snapshot = new Cell[0];
    /** Bumped on any change OR a reset, so consumers can key off it without element-wise compares. */
    private volatile long generation;

    /** Current flat-array form of the cached annulus (live; do not mutate). */
    public Cell[] snapshot() { return snapshot; }

    /** Render-invalidation counter — monotonic, bumped on change and on reset. */
    public long generation() { return generation; }

    private ClientLevel lastLevel;
    // Phase counter: advances once per tick, rotating which of the 8 stripes of the scan zone get probed.
    private int phase;

    // Last-built settings — changing any rebuilds the annulus (the cached Cells were sampled at the
    // old edges/spacing/masking, so they're invalid).
    private int lastInner = -1;
    private int lastFar = -1;
    private int lastSpacing = -1;
    private boolean lastGrow, lastSpread, lastWorldGrass;

    /** Drop the whole annulus cache. */
    public void clear() {
        // The generation is bumped only when something was actually cached, so repeated clears
        // while disabled don't invalidate consumers.
        if (!map.isEmpty() || snapshot.length != 0) {
            map.clear();
            snapshot = new Cell[0];
            generation++;
        }
    }

    /**
     * Reconcile the cache against the player's position, re-probing one stripe of cells per tick.
     * The snapshot rebuilds only on change.
     */
    public void tick(Minecraft client) {
        // The last* settings are kept here, so re-enabling with unchanged knobs does not force a
        // second wipe.
        if (!GrassConfig.enabled || !GrassConfig.facadeEnabled) {
            clear();
            lastLevel = null;
            return;
        }
        ClientLevel world = client.level;
        if (world == null || client.player == null) {
            // Clear only on the transition away from a level, not on every tick without one.
            if (lastLevel != null) { clear(); lastLevel = null; }
            return;
        }
        if (world != lastLevel) {
            clear();                       // cached Cells belong to the old level — drop them
            lastLevel = world;
        }

        // Read every knob once (plain static reads) so the per-column loop below runs on locals.
        int inner = Math.max(4, Math.min(256, GrassConfig.radius));
        // Spacing is clamped to 2..8. Far always exceeds inner by at least 8, so the annulus is
        // never empty; with radius 300, inner is 256 and far is at least 264.
        int spacing = Math.max(2, Math.min(8, GrassConfig.facadeSpacing));
        int far = Math.max(inner + 8, Math.min(1024, GrassConfig.facadeRadius));
        boolean grow = GrassConfig.growUnderPlants;
        boolean spread = GrassConfig.spreadFromPlants;
        boolean worldGrass = GrassConfig.worldGrass;

        // Any strongly-affecting setting change rebuilds the annulus (the cached Cells were sampled at
        // the old edges/spacing/masking, so they're invalid).
        if (inner != lastInner || far != lastFar || spacing != lastSpacing
                || grow != lastGrow || spread != lastSpread || worldGrass != lastWorldGrass) {
            map.clear();
            snapshot = new Cell[0];
            generation++;
            lastInner = inner; lastFar = far; lastSpacing = spacing;
            lastGrow = grow; lastSpread = spread; lastWorldGrass = worldGrass;
        }

        BlockPos p = client.player.blockPosition();
        final int px = p.getX(), pz = p.getZ();

        // Advance the phase and time-slice the rebuild by cell-z stripe. Only the current phase's
        // cells are probed this tick.
        phase = (phase + 1) & 7;

        // The inner bound is fadeInStart, not inner, so cells cover the strip where the dense
        // layer fades out. For inner 64 the bound is 54.4, giving innerSq of about 2959.36.
        final float innerSq = GrassFacadeMath.fadeInStart(inner) * GrassFacadeMath.fadeInStart(inner), farSq = (float) far * far;
        // Each cell is probed at its centre column; with spacing 5, half is 2.
        final int half = spacing >> 1;
        boolean changed = false;
        final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();

        // One chunk fetch per 16x16 span, reused across the columns inside it.
        LevelChunk chunk = null;
        // The MIN_VALUE sentinel forces a fetch on the first column.
        int ccx = Integer.MIN_VALUE, ccz = Integer.MIN_VALUE;

        int firstCz = GrassFacadeMath.cellAnchor(pz - far, spacing);
        for (int cz = firstCz; cz <= pz + far; cz += spacing) {
            // floorDiv plus "& 7" maps negative cells into 0..7 as well. For example, cz -4 at
            // spacing 4 gives -1 & 7 = 7.
            if ((Math.floorDiv(cz, spacing) & 7) != phase) continue;   // not this tick's stripe
            final int bz = cz + half;
            int firstCx = GrassFacadeMath.cellAnchor(px - far, spacing);
            for (int cx = firstCx; cx <= px + far; cx += spacing) {
                final int bx = cx + half;
                final float dx = (bx + 0.5f) - (px + 0.5f), dz = (bz + 0.5f) - (pz + 0.5f);
                final long keyv = key(cx, cz);
                // Cells outside the annulus are dropped only when their stripe comes round, so a
                // ring change can take up to 8 ticks to settle.
                if (!GrassFacadeMath.inAnnulusSq(dx, dz, innerSq, farSq)) {   // beyond far OR inside the near field
                    if (map.remove(keyv) != null) changed = true;
                    continue;
                }

                // Fetch the chunk only when the column crosses into a new one.
                final int chx = bx >> 4, chz = bz >> 4;
                if (chx != ccx || chz != ccz) { chunk = world.getChunk(chx, chz); ccx = chx; ccz = chz; }
                final Cell c = (chunk == null) ? null : probe(world, chunk, bx, bz, mp);
                if (c == null) {
                    if (map.remove(keyv) != null) changed = true;
                } else {
                    final Cell prev = map.put(keyv, c);
                    // sameData(null, c) is false, so a newly added cell always counts as a change.
                    if (!sameData(prev, c)) changed = true;
                }
            }
        }

        // Sweep: evict cells left outside the scan square after the player moved. Runs only on
        // phase 0, once every 8 ticks.
        if (phase == 0) {
            // This is a square (per-axis) test that only catches cells beyond the scan square.
            // Cells inside the square but off the ring are left to the stripe pass.
            final int keep = far + spacing * 2;            // cell centers sit within far+spacing of you
            changed |= map.values().removeIf(c ->
                    Math.abs(c.x - px) > keep || Math.abs(c.z - pz) > keep);
        }

        if (changed) {
            // A fresh array is built and never written afterwards, so a reader holding the old
            // snapshot sees it unchanged.
            snapshot = map.values().toArray(new Cell[0]);
            generation++;
        }
    }

    /** Two cells occupy the same data — compare to avoid a needless visual rebuild. */
    private static boolean sameData(Cell a, Cell b) {
        return a != null && b != null
                && a.x == b.x && a.z == b.z && a.y == b.y && a.tint == b.tint && a.light == b.light;
    }

    /**
     * Probe one column for the facade: the grass top, stomp state and spread-from-plants gating, then
     * light and biome tint. Returns null if no grass stands there. {@code mp} is a caller-owned
     * scratch cursor.
     */
    private static Cell probe(ClientLevel world, ChunkAccess chunk, int x, int z, BlockPos.MutableBlockPos mp) {
        final int y = GrassColumns.grassTopY(world, chunk, x, z, mp);
        if (y == Integer.MIN_VALUE) return null;
        // A stomped column yields null, so tick removes its cell.
        if (StompState.isStomped(x, y, z)) return null;                        // trampled — no regrowth
        // With spread-from-plants on, only a dry vegetation block above may carry the tuft.
        if (GrassConfig.spreadFromPlants) {
            mp.set(x, y + 1, z);
            BlockState above = world.getBlockState(mp);
            // Only a vegetation block with an empty fluid state passes; an empty or waterlogged
            // space above rejects the column.
            if (!(above.getBlock() instanceof VegetationBlock) || !above.getFluidState().isEmpty()) return null;
        }
        mp.set(x, y + 1, z);
        // Light is sampled one block above the top, while the tint is sampled at the grass block
        // itself.
        final int light = LevelRenderer.getLightCoords(world, mp);
        mp.set(x, y, z);
        int tint = BiomeColors.getAverageGrassColor(world, mp);
        // The alpha byte is stripped so that cells compare and bake on RGB only.
        return new Cell(x, z, y, tint & 0xFFFFFF, light);
    }

    private static long key(int x, int z) {
        // x fills the high 32 bits and z the low 32. The mask stops a negative z (e.g. -1) from
        // sign-extending over x.
        return (((long) x & 0xFFFFFFFFL) << 32) | ((long) z & 0xFFFFFFFFL);
    }

}
