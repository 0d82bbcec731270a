package com.garmera.grass;

import com.garmera.wind.WindField;

import java.util.HashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/**
 * The far part of the mod-owned ground cover: every ground-cover plant in the ring from
 * {@link GrassCrossFacadeMath#nearCap} out to {@link #farCap()}, which {@link GrassCrossRenderer}
 * draws thinned to the budget, with fewer bands and planes as the distance grows.
 *
 * <p>Like {@link GrassFacade}, the ring is re-probed one stripe of z-rows per tick (8 stripes) into
 * a persistent map; like {@link GrassFacadeCache}, the renderer reads a {@link Built} record of
 * parallel arrays, published whole through a volatile field and rebuilt only when the map changed.
 * It stays empty unless the mod owns the ground cover and {@link GrassConfig#groundCoverFacade} is
 * on.
 */
public final class GrassCrossFacade {

    /** Outer radius of the far ground cover in blocks; past it the mod-owned ground cover is bald. */
    static final int FAR_CAP = 128;
    /**
     * The scan starts this many blocks inside the near cap: the renderer cuts at the camera, which
     * may have moved since a stripe was last probed.
     */
    static final int INNER_MARGIN = 2;

    /**
     * The far crosses as parallel arrays, one entry per plant. {@code dispX/dispZ} hold the tip
     * displacement, written by {@link #refreshCross} on each plant's sway cadence.
     */
    public static final class Built {
        public final int n;
        public final int[] cx, cy, cz;
        public final float[] offX, offZ;
        public final GroundCover.Plant[] plant;
        /** Stable per-plant hash in [0, 1): a plant is kept while it is below the budget's keep fraction. */
        public final float[] exist;
        public final float[] dispX, dispZ;
        public final int[] tint, light, light2;

        Built(int n) {
            this.n = n;
            cx = new int[n]; cy = new int[n]; cz = new int[n];
            offX = new float[n]; offZ = new float[n];
            plant = new GroundCover.Plant[n];
            exist = new float[n];
            dispX = new float[n]; dispZ = new float[n];
            tint = new int[n]; light = new int[n]; light2 = new int[n];
        }
    }

    /** A cached plant and the sway it had when the record it was in was replaced. */
    private static final class Entry {
        final GrassCrossColumns.Cross c;
        float dispX, dispZ;

        Entry(GrassCrossColumns.Cross c) { this.c = c; }
    }

    private static final Built EMPTY = new Built(0);

    /** Column key to its plant. Only tick and clear touch it. */
    private final HashMap<Long, Entry> map = new HashMap<>();
    /** The published record; the renderer reads it without a lock. */
    private volatile Built built = EMPTY;
    /** The entries of {@link #built}, index for index, so their sway carries over into the next record. */
    private Entry[] builtFrom = new Entry[0];
    private ClientLevel lastLevel;
    private int phase;

    /** The latest record. */
    public Built built() { return built; }

    /** Far crosses in the latest record. */
    public int cachedCrossCount() { return built.n; }

    /** The outer radius of the far ground cover: its own cap, not the strand facade's radius. */
    public int farCap() { return FAR_CAP; }

    /** Drop everything. */
    public void clear() {
        map.clear();
        builtFrom = new Entry[0];
        built = EMPTY;
    }

    /**
     * Re-probes one stripe of the ring around the player and patches it into the map: plants
     * outside the ring are dropped as their stripe is swept, and plants left behind by the player
     * on the {@code phase == 0} tick. The record is rebuilt when anything changed.
     */
    public void tick(Minecraft client) {
        ClientLevel world = client.level;
        if (!GrassStrands.ownsGroundCover() || !GrassConfig.groundCoverFacade || world == null || client.player == null) {
            if (built != EMPTY || !map.isEmpty()) clear();
            lastLevel = null;
            return;
        }
        if (world != lastLevel) {
            clear();
            lastLevel = world;
        }
        final int inner = GrassCrossFacadeMath.nearCap(GrassConfig.radius) - INNER_MARGIN, far = farCap();
        final float innerSq = (float) inner * inner, farSq = (float) far * far;
        BlockPos p = client.player.blockPosition();
        final int px = p.getX(), pz = p.getZ();
        phase = (phase + 1) & 7;
        boolean changed = false;

        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        ChunkAccess chunk = null;
        int ccx = Integer.MIN_VALUE, ccz = Integer.MIN_VALUE;
        for (int z = pz - far; z <= pz + far; z++) {
            if ((z & 7) != phase) continue;
            final int chz = z >> 4;
            for (int x = px - far; x <= px + far; x++) {
                final long key = GrassCrossColumns.key(x, z);
                float dx = x - px, dz = z - pz, d2 = dx * dx + dz * dz;
                if (d2 <= innerSq || d2 > farSq) {
                    if (map.remove(key) != null) changed = true;
                    continue;
                }
                final int chx = x >> 4;
                if (chx != ccx || chz != ccz) {
                    chunk = world.getChunk(chx, chz);
                    ccx = chx;
                    ccz = chz;
                }
                GrassCrossColumns.Cross c = chunk == null ? null : GrassCrossColumns.probe(world, chunk, x, z, mp);
                if (c == null) {
                    if (map.remove(key) != null) changed = true;
                } else {
                    Entry prev = map.get(key);
                    // An unchanged plant keeps its entry, and with it its sway.
                    if (!GrassCrossColumns.sameData(prev == null ? null : prev.c, c)) {
                        map.put(key, new Entry(c));
                        changed = true;
                    }
                }
            }
        }
        if (phase == 0) {
            final int keep = far + 2;
            changed |= map.values().removeIf(e -> Math.abs(e.c.x - px) > keep || Math.abs(e.c.z - pz) > keep);
        }
        if (changed) rebuild();
    }

    /** Publishes a new record of the map's plants, carrying over the sway of those already drawn. */
    private void rebuild() {
        Built old = built;
        for (int i = 0; i < builtFrom.length; i++) {
            builtFrom[i].dispX = old.dispX[i];
            builtFrom[i].dispZ = old.dispZ[i];
        }
        Entry[] from = map.values().toArray(new Entry[0]);
        Built b = new Built(from.length);
        for (int i = 0; i < from.length; i++) {
            GrassCrossColumns.Cross c = from[i].c;
            b.cx[i] = c.x; b.cy[i] = c.y; b.cz[i] = c.z;
            b.offX[i] = c.offX; b.offZ[i] = c.offZ;
            b.plant[i] = c.plant;
            b.exist[i] = GrassSway.hash01(c.x + 7.3f, c.z + 11.7f);
            b.dispX[i] = from[i].dispX; b.dispZ[i] = from[i].dispZ;
            b.tint[i] = c.tint; b.light[i] = c.light; b.light2[i] = c.light2;
        }
        builtFrom = from;
        built = b;
    }

    /**
     * Recomputes cross {@code i}'s tip displacement at time {@code t} and {@code rain}: the same
     * sway as the near crosses get each frame (the column wind's push, scaled by the plant's sway
     * and the height above the ground, plus its idle flutter). {@code flow}, {@code windOut} (8)
     * and {@code idle2} are caller-owned scratch.
     */
    public static void refreshCross(Built b, int i, float t, float rain, float[] flow, float[] windOut, float[] idle2) {
        float bx = b.cx[i] + 0.5f + b.offX[i], bz = b.cz[i] + 0.5f + b.offZ[i];
        GroundCover.Mechanic m = b.plant[i].mechanic;
        int y = b.cy[i];
        GrassSway.computeColumnInto(bx, bz, t, rain, flow, windOut);
        float phi = GrassSway.hash01(bx, bz) * 6.2832f;
        float push = m.swayScale * WindField.altitudeIRL(y, y - 1, 0f)
                * GrassSway.tipPushFrom(windOut[GrassSway.W_LEAN], windOut[GrassSway.W_WHIP],
                windOut[GrassSway.W_ABSDG], windOut[GrassSway.W_GUST], windOut[GrassSway.W_PHASE],
                windOut[GrassSway.W_FREQ], t, phi, y * 2.2f);
        GrassSway.idleFlutterInto(bx, y, bz, t, m.idle, idle2);
        b.dispX[i] = push * windOut[GrassSway.W_DIRX] + idle2[0];
        b.dispZ[i] = push * windOut[GrassSway.W_DIRZ] + idle2[1];
    }
}
