package com.garmera.wind.viz;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.garmera.engine.event.BlockChangeBus;
import com.garmera.engine.occupancy.OccupancyField;
import com.garmera.engine.util.GroundHeights;
import com.garmera.wind.WindClock;
import com.garmera.wind.WindField;
import com.garmera.windcore.WindTurbulence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Wind debug visualizer.
 *
 * <ul>
 *   <li>Streamlines: Catmull-Rom spline through the traced points, emitted as 2-point segments. Vertex color and
 *       alpha follow the speed ramp, an advected gust pulse and travelling flow ticks.
 *   <li>Arrows: flat fullbright quads at each seed column pointing along the horizontal wind.
 * </ul>
 */
public final class WindVizRenderer {

    // --- shared constants ---

    /** Streamline integration step (blocks). */
    static final double STEP_LEN = 4.0;
    static final double GUST_OCTAVE_BLOCKS = 56.0;
    /** Streamline cap in normal mode. */
    private static final int MAX_STREAMLINES = 4000;
    /** Streamline cap in render mode. */
    private static final int RENDER_STREAMLINES = 64000;
    private static final long GEOMETRY_TTL_MS = 1_500L;       // Streamline rebuild TTL
    /** Trace at most this many new streamlines per tick so the set builds over a few frames. */
    private static final int MAX_NEW_LINES_PER_TICK = 256;
    private static final float BASE_ALPHA = 0.95f;
    /** Minimum alpha multiplier for downwind-most vertex along streamline, head stays fully opaque */
    private static final float DOWNWIND_MIN = 0.3f;
    /** Fraction of the max distance over which lines fade out with camera distance. */
    private static final float FADE_FRACTION = 0.45f;
    /** Gust pulse advection speed along each streamline (blocks/s). */
    private static final float GUST_ADVECTION_BPS = 6.1f;
    /** Spacing of flow ticks along the arc (blocks). */
    static final float FLOW_TICK_SPACING = 16.0f;
    /** Fraction of each tick period spent lit */
    static final float FLOW_TICK_DUTY = 0.5f;
    static final float FLOW_TICK_CREST = 0.75f;
    /** Alpha added by a lit flow tick. */
    private static final float FLOW_TICK_ALPHA = 0.34f;
    /** Flow tick speed range (blocks/s), from calm to strong wind. */
    static final float FLOW_TICK_MIN_BPS = 2.5f;
    static final float FLOW_TICK_MAX_BPS = 9.0f;
    /** Base alpha of a line between ticks and gusts. */
    private static final float LINE_REST_ALPHA = 0.22f;
    private static final float PULSE_WHITEN = 0.3f;
    private static final float GUST_WHITEN = 0.45f;

    private WindVizRenderer() {}

    /** Flow tick speed for a normalized wind speed. */
    static float flowTickBps(float speedNorm) {
        return WindStreamlines.mix(FLOW_TICK_MIN_BPS, FLOW_TICK_MAX_BPS, WindStreamlines.clamp01(speedNorm));
    }

    private static final long START_NANOS = System.nanoTime();

    /** One traced streamline plus the polyline it eases from. */
    static final class Line {
        final WindStreamlines.Point[] pts;
        final WindStreamlines.Point[] from;
        final long builtMs;

        Line(WindStreamlines.Point[] pts, WindStreamlines.Point[] from, long builtMs) {
            this.pts = pts;
            // Easing needs matching point counts; otherwise no easing.
            this.from = (from != null && pts != null && from.length == pts.length)
                    ? from : null;
            this.builtMs = builtMs;
        }
    }

    static final class Arrow {
        final double x, y, z, dirX, dirZ;
        final float speedNorm, gust;

        Arrow(double x, double y, double z, double dirX, double dirZ, float speedNorm, float gust) {
            this.x = x; this.y = y; this.z = z;
            this.dirX = dirX; this.dirZ = dirZ;
            this.speedNorm = speedNorm; this.gust = gust;
        }
    }

    /** Immutable snapshot, published via the static built pointer. */
    static final class Built {
        final Line[] lines;
        final Arrow[] arrows;
        final double maxDist;
        final int centerBX, centerBZ;
        final int extent;
        final long builtMs;

        Built(Line[] lines, Arrow[] arrows, double maxDist, int cbx, int cbz, int extent, long builtMs) {
            this.lines = lines; this.arrows = arrows; this.maxDist = maxDist;
            this.centerBX = cbx; this.centerBZ = cbz; this.extent = extent;
            this.builtMs = builtMs;
        }
    }

    /** Written by {@code rebuild} on the client tick, read by {@code collect}. */
    private static volatile Built built = null;

    /** Cached traces for one seed column. */
    private static final class Column {
        final Line[] lines;     // one entry per layer
        final Arrow arrow;
        long builtMs;

        Column(Line[] lines, Arrow arrow, long builtMs) {
            this.lines = lines; this.arrow = arrow; this.builtMs = builtMs;
        }
    }

    /** Per-column streamline trace cache. Disposable. */
    private static final HashMap<Long, Column> CACHE = new HashMap<>();
    private static long cacheSig = Long.MIN_VALUE;

    /** Dirty chunk key to due time; negative until the first eviction pass. */
    private static final HashMap<Long, Long> DIRTY_CHUNKS = new HashMap<>();
    /** Delay before the second eviction pass. */
    private static final long RESOLVE_LAG_MS = 700L;
    /** Neighbour ring also marked dirty. */
    private static final int DIRTY_CHUNK_RADIUS = 1;

    /** Flagged, grace not yet elapsed: keep serving cached columns. */
    static final int DIRTY_HOLD = 0;
    /** Drop affected columns, re-arm for a second pass later. */
    static final int DIRTY_EVICT_AND_WAIT = 1;
    /** Grace just elapsed: drop affected columns, retire entry instead of re-arming. */
    static final int DIRTY_EVICT_AND_DROP = 2;

    /** Minimum step count after LOD reduction. */
    static final int LOD_MIN_STEPS = 6;
    static final float TTL_JITTER_MIN = 0.55f;
    static final float TTL_JITTER_MAX = 1.45f;
    /** Duration of the smoothstepped ease from the previous polyline to the new one. */
    static final long EASE_MS = 600L;
    /** Fraction of the extent over which seeds fade out toward the rim ({@link #rimFade}). */
    static final float RIM_FADE_FRACTION = 0.35f;
    /** Thinner rim band used in render mode. */
    static final float RENDER_RIM_FADE_FRACTION = 0.06f;
    static final int CURVE_SUBDIV = 4;
    static final double CURVE_NEAR_BLOCKS = 32.0;
    static final double CURVE_MID_BLOCKS = 64.0;

    /** Turbulence intensity per unit of horizontal wind speed. */
    static final float TURB_OF_SPEED = 0.22f;
    /** Extra turbulence scaling by gust strength. */
    static final float TURB_GUST_BOOST = 1.4f;
    /** curl() noise scale. */
    static final float TURB_SCALE = 14.0f;
    /** Peak wall distance passed to {@code WindTurbulence.shapeFromDistance}. */
    static final int TURB_WALL_PEAK = 3;
    /** Turbulence shape far from walls. */
    static final float TURB_FREE_STREAM = 0.35f;
    /** Probe step for the wall-distance search. */
    static final int TURB_PROBE_STEP = 3;
    /** Maximum reach of the wall-distance search. */
    static final int TURB_WALL_REACH = 12;
    private static final int MAX_PTS = 513;

    private static long chunkKey(int cx, int cz) {
        // Packs cx into the high 32 bits and cz into the low 32. The mask stops a negative cz from
        // sign-extending over cx. columnKey uses the same layout, so applyDirty can unpack both
        // kinds of key the same way.
        return ((long) cx << 32) ^ (cz & 0xFFFF_FFFFL);
    }

    /** Marks the 3x3 chunk neighbourhood around a changed chunk dirty. */
    private static void onBlockChanged(int chunkX, int chunkZ) {
        if (!WindVizConfig.enabled) return;
        long due = clockMs() + RESOLVE_LAG_MS;
        synchronized (DIRTY_CHUNKS) {
            for (int dx = -DIRTY_CHUNK_RADIUS; dx <= DIRTY_CHUNK_RADIUS; dx++)
                for (int dz = -DIRTY_CHUNK_RADIUS; dz <= DIRTY_CHUNK_RADIUS; dz++)
                    DIRTY_CHUNKS.put(chunkKey(chunkX + dx, chunkZ + dz), -due);
        }
    }

    /** Two-pass lifecycle of one dirty entry: negative -> evict and re-arm, due -> evict and drop, otherwise hold. */
    static int dirtyPass(long entry, long now) {
        // A negative entry always evicts, whatever the time. Flipping the sign then turns it into
        // the real due time.
        if (entry < 0) return DIRTY_EVICT_AND_WAIT;
        return now >= entry ? DIRTY_EVICT_AND_DROP : DIRTY_HOLD;
    }

    /**
     * Two-pass dirty lifecycle per marked chunk.
     *
     * <p>Pass 1 evicts the chunk's columns and flips the entry positive ({@link #DIRTY_EVICT_AND_WAIT}).
     * <p>Once the entry is due, pass 2 evicts again and drops the entry ({@link #DIRTY_EVICT_AND_DROP}).
     */
    private static void applyDirty(long now) {
        ArrayList<Long> ready = null;
        synchronized (DIRTY_CHUNKS) {
            if (DIRTY_CHUNKS.isEmpty()) return;
            Iterator<Map.Entry<Long, Long>> it = DIRTY_CHUNKS.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Long> e = it.next();
                long ck = e.getKey();
                switch (dirtyPass(e.getValue(), now)) {
                    // Flips -due back to +due. The chunk is evicted now and again once due, after
                    // RESOLVE_LAG_MS (700 ms).
                    case DIRTY_EVICT_AND_WAIT -> e.setValue(-e.getValue());
                    case DIRTY_EVICT_AND_DROP -> it.remove();
                    // Held entries skip the add below, so their columns stay cached.
                    default -> { continue; } // DIRTY_HOLD: no eviction yet
                }
                if (ready == null) ready = new ArrayList<>();
                ready.add(ck);
            }
        }
        if (ready == null) return;
        for (long ck : ready) {
            final int cx = (int) (ck >> 32), cz = (int) (ck & 0xFFFF_FFFFL);
            // CACHE is touched only from the client tick, through onClientTick. Only DIRTY_CHUNKS
            // needs the lock, because block changes can arrive from other threads.
            CACHE.keySet().removeIf(k -> {
                final int wx = (int) (k >> 32), wz = (int) (k & 0xFFFF_FFFFL);
                // The arithmetic shift floors negatives into the right chunk: wx -1 gives chunk
                // -1, wx 16 gives chunk 1. A removed column has no cache entry, so rebuild treats
                // it as stale and traces it again.
                return (wx >> 4) == cx && (wz >> 4) == cz;
            });
        }
    }

    /** Normal-mode LOD: full steps within half the extent, two thirds up to three quarters, half beyond. Render mode returns {@code baseSteps} untouched. */
    static int lodSteps(int baseSteps, double dist, int extent) {
        if (WindVizConfig.renderMode) return baseSteps;
        if (extent <= 0) return baseSteps;
        final double f = dist / extent;
        int out;
        // Example with baseSteps 30: near seeds keep 30, the middle band gets (62)/3 = 20, and far
        // seeds get 31/2 = 15.
        if (f <= 0.5) out = baseSteps;
        else if (f <= 0.75) out = (baseSteps * 2 + 2) / 3;
        else out = (baseSteps + 1) / 2;
        // The result is never above baseSteps or below LOD_MIN_STEPS. If baseSteps is under 6, the
        // lower bound wins.
        return Math.max(LOD_MIN_STEPS, Math.min(baseSteps, out));
    }

    private static long columnKey(int wx, int wz) { return ((long) wx << 32) ^ (wz & 0xFFFF_FFFFL); }

    /** Seed spacing, grown so the lattice stays under the streamline cap. */
    static int effectiveSpacing(int extent, int spacing, int layerCount) {
        spacing = Math.max(1, spacing);
        extent = Math.max(0, extent);
        final int cap = WindVizConfig.renderMode ? RENDER_STREAMLINES : MAX_STREAMLINES;
        // Estimate from the disc area of the lattice, then grow until it fits.
        final int maxCols = Math.max(1, cap / Math.max(1, layerCount));
        // A disc lattice of radius extent and pitch s has about PI*extent^2/s^2 columns. Solving
        // that for s gives this estimate. Example: extent 64, cap 4000, 4 layers gives maxCols
        // 1000, so est = ceil(64*0.056) = 4.
        final int est = (int) Math.ceil(extent * Math.sqrt(Math.PI / maxCols));
        int eff = Math.max(spacing, Math.max(1, est));
        while (eff < extent && WindStreamlines.lattice(extent, eff).length > maxCols) eff++;
        return eff;
    }

    private static long clockMs() {
        // Render mode runs on the wind clock phase, so TTLs, easing, dirty due times and animation
        // all follow that clock instead of wall time.
        return WindVizConfig.renderMode
                ? (long) (WindClock.mcwindPhase(0f) * 1000f)
                : System.currentTimeMillis();
    }

    /** Ease progress in [0, 1]. Render mode returns 1. */
    static float easeFactor(long ageMs) {
        if (WindVizConfig.renderMode) return 1f;
        if (ageMs >= EASE_MS) return 1f;
        if (ageMs <= 0) return 0f;
        final float t = ageMs / (float) EASE_MS;
        // Smoothstep. Example: age 300 ms gives t 0.5 and a result of 0.5. Age 150 ms gives t 0.25
        // and about 0.156.
        return t * t * (3f - 2f * t);
    }

    /** Smoothstep fade for seeds near the rim of the seed region. */
    static float rimFade(double seedDist, int extent) {
        if (extent <= 0) return 1f;
        final double band = extent * (WindVizConfig.renderMode
                ? RENDER_RIM_FADE_FRACTION : RIM_FADE_FRACTION);
        // Example: extent 100 in normal mode gives a 35-block band. A seed 80 blocks out gets f =
        // 20/35 = 0.57, which smoothsteps to about 0.61. Seeds at or beyond extent get 0.
        final double f = (extent - seedDist) / band;
        if (f <= 0) return 0f;
        if (f >= 1) return 1f;
        return (float) (f * f * (3.0 - 2.0 * f));
    }

    /** Per-column TTL jitter. */
    static long columnTtlMs(long key) {
        // A deterministic hash of the column key, so each column keeps the same TTL between ticks
        // while neighbours differ. This spreads retraces over time.
        long h = key * -7046029254386353131L; // splitmix64 finalizer
        h ^= h >>> 30; h *= -4658895280553007687L;
        h ^= h >>> 27; h *= -7723592293110705685L;
        h ^= h >>> 31;
        // The top 24 bits give f in [0, 1). The TTL then lies between 825 ms and just under 2175
        // ms.
        final float f = ((h >>> 40) & 0xFFFFFFL) / (float) 0x1000000;
        return (long) (GEOMETRY_TTL_MS * (TTL_JITTER_MIN + (TTL_JITTER_MAX - TTL_JITTER_MIN) * f));
    }

    private static long configSignature() {
        // Any change here clears CACHE on the next tick. Settings not folded in leave cached
        // traces in place.
        return (WindVizConfig.activeExtent() * 31L + WindVizConfig.spacing) * 31L
                + WindVizConfig.steps * 31L + WindVizConfig.shape * 7L
                + WindVizConfig.layerDensity * 131L
                + (WindVizConfig.pathlines ? 1L : 0L) * 17L
                + (WindVizConfig.anchored ? 1L : 0L) * 3L;
    }

    /** Subdivisions per spline segment for a seed this far from camera. */
    static int curveSubdiv(double camDist) {
        if (camDist <= CURVE_NEAR_BLOCKS) return CURVE_SUBDIV;
        if (camDist <= CURVE_MID_BLOCKS) return 2;
        return 1;
    }

    // --- render thread scratch ---

    // Render-thread scratch, sized for the worst case (MAX_PTS,
    // CURVE_SUBDIV): nothing here is allocated per frame.

    // Advected gust and eased positions per traced point.
    private static final float[] gustAt = new float[MAX_PTS];
    private static final double[] easedX = new double[MAX_PTS];
    private static final double[] easedY = new double[MAX_PTS];
    private static final double[] easedZ = new double[MAX_PTS];
    /**
     * A line of n points yields (n-1)*sub+1 sub-points, so traced lines must stay within MAX_PTS
     * points. These static buffers are shared, so only one emitStreamline may run at a time.
     */
    private static final int MAX_SUB_PTS = MAX_PTS * CURVE_SUBDIV + 1;
    private static final double[] subX = new double[MAX_SUB_PTS];
    private static final double[] subY = new double[MAX_SUB_PTS];
    private static final double[] subZ = new double[MAX_SUB_PTS];
    private static final float[] colR = new float[MAX_SUB_PTS];
    private static final float[] colG = new float[MAX_SUB_PTS];
    private static final float[] colB = new float[MAX_SUB_PTS];
    private static final float[] colA = new float[MAX_SUB_PTS];
    private static final float[] colW = new float[MAX_SUB_PTS];

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(WindVizRenderer::onClientTick);
        BlockChangeBus.subscribe(WindVizRenderer::onBlockChanged);
        LevelRenderEvents.COLLECT_SUBMITS.register(WindVizRenderer::collect);
    }

    private static void onClientTick(Minecraft client) {
        if (!WindVizConfig.enabled) {
            // Dropping the snapshot makes collect draw nothing. Clearing the rest means
            // re-enabling starts from scratch.
            built = null;
            CACHE.clear();
            lastLevel = null;
            synchronized (DIRTY_CHUNKS) { DIRTY_CHUNKS.clear(); }
            return;
        }
        ClientLevel world = client.level;
        LocalPlayer player = client.player;
        // Level change: cache keys (column coords) from previous level are meaningless here; clear so we do not serve cached polylines traced against old ground.
        if (world != lastLevel) {
            lastLevel = world;
            built = null;
            CACHE.clear();
            synchronized (DIRTY_CHUNKS) { DIRTY_CHUNKS.clear(); }
            // Forgets the planted origin, since its coordinates belong to the old level.
            plantedPx = Integer.MIN_VALUE;
        }
        if (world == null || player == null) return;

        // Request occupancy data while the visualizer is on.
        OccupancyField.request();

        // Computed from the same inputs as in rebuild, so the anchor snap below lands on the same
        // pitch as the lattice.
        int spacing = effectiveSpacing(WindVizConfig.activeExtent(), WindVizConfig.spacing,
                WindStreamlines.layersForShape(WindVizConfig.shape, WindVizConfig.layerDensity).length);
        int rawX = (int) Math.floor(player.getX());
        int rawZ = (int) Math.floor(player.getZ());
        // Anchored mode snaps the origin to the spacing grid, so seed columns do not shift with
        // every step. floorDiv keeps negatives on the grid: rawX -5 with spacing 4 gives -8.
        int px = WindVizConfig.anchored ? Math.floorDiv(rawX, spacing) * spacing : rawX;
        int pz = WindVizConfig.anchored ? Math.floorDiv(rawZ, spacing) * spacing : rawZ;

        // Planted: freeze the seed origin where it was first planted.
        if (WindVizConfig.planted) {
            // MIN_VALUE marks "not planted", so the first planted tick captures the current
            // origin.
            if (plantedPx == Integer.MIN_VALUE) { plantedPx = px; plantedPz = pz; }
            px = plantedPx;
            pz = plantedPz;
        } else {
            plantedPx = Integer.MIN_VALUE;
        }

        long sig = configSignature();
        if (sig != cacheSig) {
            CACHE.clear();
            cacheSig = sig;
        }

        final long now = clockMs();
        // Evicting before rebuild lets dirty columns be retraced in this same tick, within the
        // budget.
        applyDirty(now);
        rebuild(world, player, px, pz, now);
    }

    // Planted seed origin; MIN_VALUE while not planted.
    private static int plantedPx = Integer.MIN_VALUE;
    private static int plantedPz = Integer.MIN_VALUE;

    private static ClientLevel lastLevel = null;

    private static void rebuild(ClientLevel world, Player player, int px, int pz, long now) {
        final float rain = world.getRainLevel(1f);
        final float t = WindClock.time();

        final float[] layers = WindStreamlines.layersForShape(WindVizConfig.shape, WindVizConfig.layerDensity);
        final int steps = WindVizConfig.steps;
        final int spacing = effectiveSpacing(WindVizConfig.activeExtent(), WindVizConfig.spacing, layers.length);
        final int[][] lattice = WindStreamlines.lattice(WindVizConfig.activeExtent(), spacing);

        // Scratch shared by every field sample instead of allocating per call.
        final float[] flow5 = new float[5];
        // Scratch for arrow wind samples.
        final double[] w = new double[4];
        // In dimensions with a ceiling, anchor layers around the player's feet instead of the heightmap.
        final boolean ceilinged = world.dimensionType().hasCeiling();
        final float playerFeetY = (float) player.getY();
        final float ceilingedAnchorY = layers.length > 1
                ? (playerFeetY - ((layers[0] + layers[layers.length - 1]) / 2f)) : playerFeetY;

        final WindStreamlines.Terrain terrain = (x, z) -> {
            // NaN means no ground height is known. With a ceiling, the heightmap would report the
            // roof.
            if (ceilinged) return Double.NaN;
            final int g = GroundHeights.at((int) Math.floor(x), (int) Math.floor(z));
            // GroundHeights reports MIN_VALUE for an unknown column. This maps it to the same NaN.
            return g == Integer.MIN_VALUE ? Double.NaN : (double) g;
        };

        // Occupancy-backed volume, or null when occupancy isn't available.
        final WindStreamlines.Volume volume =
                OccupancyField.isAvailable() ? ((vx, vy, vz) -> {
                    // Only states 1 and 2 pass through. Every other state reads as 0.
                    switch (OccupancyField.state(vx, vy, vz)) {
                        case OccupancyField.AIR: return WindStreamlines.Volume.AIR;
                        case OccupancyField.SOLID: return WindStreamlines.Volume.SOLID;
                        default: return WindStreamlines.Volume.UNKNOWN;
                    }
                }) : null;

        // Scratch for curl turbulence output.
        final float[] turb = new float[3];
        final WindStreamlines.TimeField timeField = (x, z, y, tt, out) -> {
            WindVizField.wind(x, z, y, tt, rain, out, flow5);
            final int bx = (int) Math.floor(x);
            final int by = (int) Math.floor(y);
            final int bz = (int) Math.floor(z);
            // Turbulence scales with horizontal speed, boosted by the gust in out[3].
            final double speed = Math.sqrt(out[0] * out[0] + out[2] * out[2]);
            // Example: horizontal speed 10 and gust 0.5 give 10*0.22*(1+0.7) = 3.74, then scaled
            // by WindField.TURBULENCE.
            final float intensity = (float) (speed * TURB_OF_SPEED * (1.0 + out[3] * TURB_GUST_BOOST))
                    * WindField.TURBULENCE;
            // The wall-distance probe and curl are skipped entirely when there is nothing to add.
            if (intensity > 0f) {
                // Shape turbulence by distance to the nearest wall.
                final float shape = WindTurbulence.shapeFromDistance(WindStreamlines.wallDistance(volume, bx, by, bz, TURB_WALL_REACH, TURB_PROBE_STEP), TURB_WALL_PEAK, TURB_WALL_REACH, TURB_FREE_STREAM);
                WindTurbulence.curl((float) x, (float) y, (float) z, tt, TURB_SCALE, intensity, shape, turb);
                out[0] += turb[0]; out[1] += turb[1]; out[2] += turb[2];
            }
            // Slip the velocity along solid blocks.
            WindStreamlines.applySlip(out, volume, bx, by, bz);
        };
        // Streamlines freeze time at t. Pathlines use timeField so time can advance along the
        // trace.
        final WindStreamlines.Field field = (x, z, y, out) -> timeField.wind(x, z, y, t, out);
        final boolean pathlines = WindVizConfig.pathlines;
        final boolean sheetShape = WindVizConfig.shape == WindVizConfig.SHAPE_SHEET;

        final WindStreamlines.Ground[] grounds = new WindStreamlines.Ground[layers.length];
        for (int li = 0; li < layers.length; li++) {
            grounds[li] = (sheetShape
                    ? WindStreamlines.Ground.sheet(terrain, layers[li])
                    : WindStreamlines.Ground.floor(terrain, WindStreamlines.FREE_CLEARANCE))
                    .withVolume(volume);
        }

        // Unchanged seeds keep their cached polylines until their TTL expires.
        final List<Line> lines = new ArrayList<>();
        final List<Arrow> arrows = new ArrayList<>();
        final boolean wantArrows = WindVizConfig.arrows;

        // Per-tick trace budget; unlimited in render mode.
        LevelChunk chunk = null;
        int ccx = Integer.MIN_VALUE;
        int ccz = Integer.MIN_VALUE;
        // In normal mode, at most 256 layer traces run per tick, so a fresh lattice fills in over
        // several ticks.
        int budget = WindVizConfig.renderMode ? Integer.MAX_VALUE : MAX_NEW_LINES_PER_TICK;
        final HashSet<Long> live = new HashSet<>(lattice.length + 8);

        for (int c = 0; c < lattice.length; c++) {
            final int wx = px + lattice[c][0];
            final int wz = pz + lattice[c][1];
            final long key = columnKey(wx, wz);
            live.add(key);

            Column col = CACHE.get(key);

            // Retrace stale columns within budget; a column is traced for all layers or not at all.
            boolean stale = col == null
                    || now - col.builtMs >= columnTtlMs(key)
                    || (wantArrows && col.arrow == null);
            // A column is traced only if all of its layers fit in the remaining budget. An
            // over-budget stale column keeps serving its old lines, and an uncached one draws
            // nothing this tick.
            if (stale && budget >= layers.length) {
                final int chx = wx >> 4;
                final int chz = wz >> 4;
                // Remembers the last chunk fetched, so neighbouring columns in one chunk skip the
                // lookup.
                if (chx != ccx || chz != ccz) {
                    chunk = world.getChunk(chx, chz);
                    // An unloaded chunk comes back as EmptyLevelChunk. Dropping it makes the seed
                    // fall back to sea level.
                    if (chunk instanceof EmptyLevelChunk) chunk = null;
                    ccx = chx;
                    ccz = chz;
                }
                final float ground = ceilinged ? ceilingedAnchorY
                        : (chunk != null
                        ? (float) chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx & 15, wz & 15)
                        : (float) world.getSeaLevel());
                // Fewer steps for seeds farther from the center.
                final int ddx = wx - px;
                final int ddz = wz - pz;
                final int stepsHere = lodSteps(steps, Math.sqrt((double) ddx * ddx + (double) ddz * ddz),
                        WindVizConfig.activeExtent());

                final Line[] traced = new Line[layers.length];
                for (int li = 0; li < layers.length; li++) {
                    final double seedY = ground + layers[li];
                    // Passes the old polyline for easing. The Line constructor discards it unless
                    // the point counts match.
                    final WindStreamlines.Point[] previous = col != null && li < col.lines.length
                            ? col.lines[li].pts : null;
                    final WindStreamlines.Point[] pts = pathlines
                            ? WindStreamlines.tracePath(wx + 0.5, seedY, wz + 0.5, timeField, t, stepsHere,
                            STEP_LEN, grounds[li],
                            sp -> flowTickBps(WindStreamlines.speedNorm((float) sp)))
                            : WindStreamlines.trace(wx + 0.5, seedY, wz + 0.5, field,
                            stepsHere, STEP_LEN, grounds[li]);
                    traced[li] = new Line(pts, previous, now);
                }
                budget -= layers.length;
                Arrow arrow = null;
                if (wantArrows) {
                    // Wind sampled 2 blocks above the anchor; w[3] carries the gust.
                    final double ax = wx + 0.5;
                    final double az = wz + 0.5;
                    final double ay = ceilinged ? playerFeetY : ground;
                    field.wind(ax, az, ay + 2.0, w);
                    final double sp = Math.sqrt(w[0] * w[0] + w[2] * w[2]);
                    if (sp > 1e-6) {
                        // The arrow sits 0.30 above the anchor. The speed guard above keeps the
                        // normalization away from division by near-zero.
                        arrow = new Arrow(ax, ay + 0.30, az, w[0] / sp, w[2] / sp,
                                WindStreamlines.speedNorm((float) sp), (float) w[3]);
                    }
                }
                col = new Column(traced, arrow, now);
                CACHE.put(key, col);
            }
            if (col != null) {
                Collections.addAll(lines, col.lines);
                if (wantArrows && col.arrow != null) arrows.add(col.arrow);
            }
        }
        // Evict entries outside the active lattice once the cache grows past twice its size.
        if (CACHE.size() > live.size() * 2) CACHE.keySet().retainAll(live);

        // Max reachable distance from the center, used for the distance fade.
        final double maxDist = WindVizConfig.activeExtent()
                + steps * STEP_LEN + 6.0;
        // Published with a single volatile write. Nothing mutates these arrays or their Lines
        // afterwards, and Lines are shared with CACHE.
        built = new Built(lines.toArray(new Line[0]), arrows.toArray(new Arrow[0]),
                maxDist, px, pz, WindVizConfig.activeExtent(), now);
    }

    private static final int FULL_BRIGHT = 0xF000F0;

    private static void collect(LevelRenderContext ctx) {
        if (!WindVizConfig.enabled) return;
        // Reads the volatile once, so both geometry callbacks draw the same snapshot.
        final Built b = built;
        if (b == null || (b.lines.length == 0 && b.arrows.length == 0)) return;
        final CameraRenderState cam = ctx.levelState().cameraRenderState;
        if (cam == null || cam.pos == null) return;
        final double camX = cam.pos.x, camY = cam.pos.y, camZ = cam.pos.z;
        final long nowMs = clockMs();

        final RenderType lineType = WindVizConfig.throughWalls
                ? WindVizRenderType.throughWalls() : WindVizRenderType.depthTested();
        ctx.submitNodeCollector().submitCustomGeometry(ctx.poseStack(), lineType,
                (pose, vc) -> emitLines(pose, vc, b, camX, camY, camZ, nowMs));

        if (b.arrows.length > 0) {
            ctx.submitNodeCollector().submitCustomGeometry(ctx.poseStack(), WindVizRenderType.arrows(),
                    (pose, vc) -> emitArrows(pose, vc, b, camX, camY, camZ));
        }
    }

    private static void emitLines(PoseStack.Pose pose, VertexConsumer vc, Built b,
                                  double camX, double camY, double camZ, long nowMs) {
        final boolean smooth = WindVizConfig.curves;
        final boolean planted = WindVizConfig.planted;
        // When planted, the rim fade is measured from the frozen seed centre. Otherwise it is
        // measured from the camera.
        final double rimX = planted ? b.centerBX + 0.5 : camX;
        final double rimZ = planted ? b.centerBZ + 0.5 : camZ;
        for (Line line : b.lines) {
            final WindStreamlines.Point seed = line.pts[0];
            final double sdx = seed.x - rimX;
            final double sdz = seed.z - rimZ;
            final double seedDist = Math.sqrt(sdx * sdx + sdz * sdz);
            final float rim = rimFade(seedDist, b.extent);
            if (rim <= 0f) continue;
            final int subdiv = smooth ? curveSubdiv(Math.hypot(seed.x - camX, seed.z - camZ)) : 1;
            emitStreamline(pose, vc, line, camX, camY, camZ, line.builtMs, nowMs, b.maxDist, rim, subdiv);
        }
    }

    private static void emitArrows(PoseStack.Pose pose, VertexConsumer vc, Built b,
                                   double camX, double camY, double camZ) {
        for (Arrow a : b.arrows) emitArrow(pose, vc, a, camX, camY, camZ);
    }

    /** Gust interpolated at index {@code i} shifted back along the streamline by {@code shift} points (0 = seed). */
    private static float advectedGust(WindStreamlines.Point[] p, int i, float shift) {
        final float src = i - shift;
        // Sources before the seed reuse the seed's gust, and i1 is clamped at the tail. The pulse
        // therefore enters at the seed and never reads past the end.
        if (src <= 0f) return p[0].gust;
        final int i0 = (int) src;
        final int i1 = Math.min(i0 + 1, p.length - 1);
        final float f = src - i0;
        return p[i0].gust + (p[i1].gust - p[i0].gust) * f;
    }

    /**
     * Emits one streamline as Catmull-Rom subdivided 2-point segments with per-vertex color, alpha and width.
     *
     * @param rim rim fade factor from {@link #rimFade}
     */
    private static void emitStreamline(PoseStack.Pose pose, VertexConsumer vc, Line line,
                                       double camX, double camY, double camZ,
                                       long builtMs, long nowMs, double maxDist,
                                       float rim, int subdiv) {
        final WindStreamlines.Point[] p = line.pts;
        final int n = p.length;
        if (n < 2) return;
        final int last = n - 1;

        final boolean gustFront = WindVizConfig.gustFront;
        final float baseWidth = WindVizConfig.lineWidth;
        final float peakWidth = Math.max(baseWidth, WindVizConfig.gustPeakWidth);

        // Ease from the previous polyline to the new one.
        final float ease = line.from == null ? 1f : easeFactor(nowMs - builtMs);
        for (int i = 0; i < n; i++) {
            if (ease >= 1f) {
                easedX[i] = p[i].x;
                easedY[i] = p[i].y;
                easedZ[i] = p[i].z;
            } else {
                final WindStreamlines.Point q = line.from[i];
                easedX[i] = q.x + (p[i].x - q.x) * ease;
                easedY[i] = q.y + (p[i].y - q.y) * ease;
                easedZ[i] = q.z + (p[i].z - q.z) * ease;
            }
        }

        // Flow tick speed derived from this streamline's mean speed.
        float sumSpeed = 0f;
        for (WindStreamlines.Point pt : p) sumSpeed += pt.speed;
        final float lineSpeedNorm = WindStreamlines.speedNorm(sumSpeed / n);

        // Gust pattern advected downstream with the line's age.
        final float ageSec = Math.max(0f, (nowMs - builtMs) * 0.001f);
        // Shift is counted in traced points. 6.1 blocks/s over 4-block steps moves the pulse about
        // 1.5 points per second.
        final float shift = GUST_ADVECTION_BPS * ageSec / (float) STEP_LEN;

        // Time is kept in double before the modulo. This holds precision while millisecond clocks
        // are large.
        final float tickTravel = (float) ((nowMs * 0.001 * flowTickBps(lineSpeedNorm))
                % FLOW_TICK_SPACING);

        for (int i = 0; i < n; i++) gustAt[i] = advectedGust(p, i, shift);

        // Catmull-Rom subdivision, then per sub-point color, distance fade and width; emitted as 2-point segments so width can vary per vertex.
        final int sub = Math.max(1, Math.min(CURVE_SUBDIV, subdiv));
        // Example: n 10 with sub 4 gives 37 sub-points.
        final int subCount = last * sub + 1;
        for (int k = 0; k < subCount; k++) {
            // Clamping to last-1 makes the final sub-point land on segment last-1 at t = 1, which
            // is exactly p[last].
            final int i = Math.min(k / sub, last - 1);
            final double t = (k - i * sub) / (double) sub;
            final WindStreamlines.Point b = p[i], c = p[i + 1];
            // At the ends, the outer control point repeats the endpoint, so the spline still
            // reaches the first and last points.
            final int ia = Math.max(0, i - 1), id = Math.min(last, i + 2);
            final double x = WindStreamlines.catmullRom(easedX[ia], easedX[i], easedX[i + 1], easedX[id], t);
            final double y = WindStreamlines.catmullRom(easedY[ia], easedY[i], easedY[i + 1], easedY[id], t);
            final double z = WindStreamlines.catmullRom(easedZ[ia], easedZ[i], easedZ[i + 1], easedZ[id], t);
            subX[k] = x; subY[k] = y; subZ[k] = z;

            final float ft = (float) t;
            final float arc = WindStreamlines.mix(b.arc, c.arc, ft);
            final float speed = WindStreamlines.mix(b.speed, c.speed, ft);
            final float pulse = WindStreamlines.mix(gustAt[i], gustAt[i + 1], ft);
            final double vx = x - camX, vy = y - camY, vz = z - camZ;
            final double dist = Math.sqrt(vx * vx + vy * vy + vz * vz);

            // Travelling flow tick along the arc.
            final float tick = WindStreamlines.flowMark(arc, tickTravel, FLOW_TICK_SPACING,
                    FLOW_TICK_DUTY, FLOW_TICK_CREST);
            // Color goes from white toward the whitened speed ramp as the gust pulse rises.
            final float[] speedRgb = WindStreamlines.ramp(WindStreamlines.speedNorm(speed));
            final float[] litRgb = WindStreamlines.whiten(speedRgb, PULSE_WHITEN);
            // Equals pulse*1.45 clamped, so the colour saturates once the pulse reaches about
            // 0.69.
            final float colorMix = clamp01(pulse * GUST_WHITEN + pulse);
            colR[k] = WindStreamlines.mix(1f, litRgb[0], colorMix);
            colG[k] = WindStreamlines.mix(1f, litRgb[1], colorMix);
            colB[k] = WindStreamlines.mix(1f, litRgb[2], colorMix);

            // Runs from 1 at the seed to 0.3 at the tail. n >= 2 guarantees subCount-1 >= 1.
            final float downFade = WindStreamlines.mix(1f, DOWNWIND_MIN, (float) k / (subCount - 1));
            // Alpha stays full up to 55% of maxDist and falls to 0 at maxDist. With maxDist 190,
            // the fade starts at about 104.5 blocks.
            final float distFade = clamp01((float) ((maxDist - dist) / (maxDist * FADE_FRACTION)));
            // Rest alpha plus tick, raised toward 1 by the gust pulse.
            final float restLift = clamp01(LINE_REST_ALPHA + tick * FLOW_TICK_ALPHA);
            final float pulseA = WindStreamlines.mix(restLift, 1f, clamp01(pulse * GUST_WHITEN + pulse));
            colA[k] = BASE_ALPHA * downFade * distFade * pulseA * rim;

            // Width swells with the gust pulse when gustFront is on.
            final float swell = gustFront ? clamp01(pulse) : 0f;
            // Squaring the swell keeps small pulses near baseWidth, so only strong gusts widen the
            // line.
            colW[k] = WindStreamlines.mix(baseWidth, peakWidth, swell * swell);
        }

        for (int k = 0; k < subCount - 1; k++) {
            final double dx = subX[k + 1] - subX[k];
            final double dy = subY[k + 1] - subY[k];
            final double dz = subZ[k + 1] - subZ[k];
            final double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Skips zero-length segments, whose normal would divide by zero.
            if (dl < 1e-6) continue;
            final float nx = (float) (dx / dl), ny = (float) (dy / dl), nz = (float) (dz / dl);
            lineVertex(pose, vc, subX[k] - camX, subY[k] - camY, subZ[k] - camZ,
                    nx, ny, nz, colR[k], colG[k], colB[k], colA[k], colW[k]);
            lineVertex(pose, vc, subX[k + 1] - camX, subY[k + 1] - camY, subZ[k + 1] - camZ,
                    nx, ny, nz, colR[k + 1], colG[k + 1], colB[k + 1], colA[k + 1], colW[k + 1]);
        }
    }

    /** Line vertex with the segment direction as normal and a per-vertex width. */
    private static void lineVertex(PoseStack.Pose pose, VertexConsumer vc, double x, double y, double z,
                                   float nx, float ny, float nz, float r, float g, float b, float a,
                                   float width) {
        vc.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(to255(r), to255(g), to255(b), to255(a))
                .setNormal(pose, nx, ny, nz)
                .setLineWidth(width);
    }

    private static void emitArrow(PoseStack.Pose pose, VertexConsumer vc, Arrow a,
                                  double camX, double camY, double camZ) {
        // Two quads of 4 vertices each: a 0.2-wide shaft 2.2 long, then a head 0.84 wide and 0.85
        // long.
        final double len = 2.2, shaftHalf = 0.10, headLen = 0.85, headHalf = 0.42;
        final double dx = a.dirX, dz = a.dirZ;
        // Rotates the horizontal direction 90 degrees to get the width axis.
        final double perpX = -dz, perpZ = dx;
        final double bx = a.x, by = a.y, bz = a.z;
        final double tx = bx + dx * len, tz = bz + dz * len;
        final double hx = tx + dx * headLen, hz = tz + dz * headLen;

        final float[] rgb = WindStreamlines.whiten(WindStreamlines.ramp(a.speedNorm), a.gust * 0.35f);
        final float alpha = 0.85f;
        final float r = rgb[0], g = rgb[1], bcol = rgb[2];

        vertex(pose, vc, bx + perpX * shaftHalf - camX, by - camY, bz + perpZ * shaftHalf - camZ, r, g, bcol, alpha);
        vertex(pose, vc, bx - perpX * shaftHalf - camX, by - camY, bz - perpZ * shaftHalf - camZ, r, g, bcol, alpha);
        vertex(pose, vc, tx - perpX * shaftHalf - camX, by - camY, tz - perpZ * shaftHalf - camZ, r, g, bcol, alpha);
        vertex(pose, vc, tx + perpX * shaftHalf - camX, by - camY, tz + perpZ * shaftHalf - camZ, r, g, bcol, alpha);
        vertex(pose, vc, tx + perpX * headHalf - camX, by - camY, tz + perpZ * headHalf - camZ, r, g, bcol, alpha);
        vertex(pose, vc, tx - perpX * headHalf - camX, by - camY, tz - perpZ * headHalf - camZ, r, g, bcol, alpha);
        // Tip emitted twice so the head forms a degenerate quad; flat, so y is constant.
        vertex(pose, vc, hx - camX, by - camY, hz - camZ, r, g, bcol, alpha);
        vertex(pose, vc, hx - camX, by - camY, hz - camZ, r, g, bcol, alpha);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, double x, double y, double z,
                               float r, float g, float b, float a) {
        vc.addVertex(pose, (float) x, (float) y, (float) z)
                .setColor(to255(r), to255(g), to255(b), to255(a))
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    private static int to255(float v) {
        // Rounds and clamps, so values outside [0, 1] stay within a valid byte.
        final int i = Math.round(v * 255f);
        return i < 0 ? 0 : Math.min(i, 255);
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : v > 1f ? 1f : v;
    }

}
