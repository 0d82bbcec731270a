/*
 * Computes a client-side wind flow field over the terrain around the player and publishes it both
 * for point sampling and as an RGBA texture. tick re-solves when the player has moved more than 16
 * blocks, the wind direction has veered, or block edits have paused after a debounce. It then
 * reads a 288×288 height snapshot a few rows per tick under a time budget and hands the finished
 * snapshot to a single daemon worker thread. compute writes a 200×200 window around the player
 * into the non-live half of two Flow buffers, which are 512×512 arrays indexed by world coordinate
 * mod 512, then swaps them and publishes eased pixel buffers through readyPixels. The busy flag is
 * set from the start of the snapshot until the worker finishes, so snapH and snapHNL are never
 * overwritten during a solve.
 */
package com.garmera.wind;

import com.garmera.engine.util.TickTimings;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WindFlowField {

    /**
     * Single shared instance; the constructor is private, so all callers go through INSTANCE.
     */
    public static final WindFlowField INSTANCE = new WindFlowField();

    private WindFlowField() {}

    /**
     * Global switch: when false, sample and sample3D return neutral values and tick abandons any
     * snapshot in progress.
     */
    public static volatile boolean ENABLED = true;

    /**
     * Flow arrays form a SIZE×SIZE torus indexed by world coordinate mod SIZE, so world x = -1
     * lands in column 511 and the grid never needs shifting as the player moves.
     */
    public static final int SIZE = 512;
    /**
     * Half-width of the solved area: compute visits offsets -100..99 on each axis, a 200×200 block
     * window.
     */
    private static final int WINDOW = 100;
    /**
     * The upwind horizon march takes MARCH coarse steps of STRIDE blocks, reaching 16 × 2.5 = 40
     * blocks.
     */
    private static final int MARCH = 16;
    private static final float STRIDE = 2.5f;

    /**
     * Probe distances for valley detection; each radius is tested along four axes and the
     * strongest valley wins.
     */
    private static final float[] VALLEY_RADII = { 7f, 16f, 30f };
    /**
     * A valley reaches full strength when its walls rise R × 0.45 above the ground, e.g. 3.15
     * blocks at R = 7 and 13.5 blocks at R = 30.
     */
    private static final float VALLEY_DEPTH_PER_R = 0.45f;
    private static final float VALLEY_STEER = 0.7f;
    private static final float VALLEY_VENTURI = 0.8f;

    /**
     * Four directions spanning half a turn; compute samples both +R and -R along each, which
     * covers the opposite directions.
     */
    private static final float[] AXIS_X = { 1f, 0.70711f, 0f, -0.70711f };
    private static final float[] AXIS_Z = { 0f, 0.70711f, 1f, 0.70711f };

    /**
     * The snapshot extends PAD blocks past the window on every side, giving SIDE = 2 × (100 + 44)
     * = 288, so most probes stay inside real data.
     */
    private static final int PAD = 44;
    private static final int SIDE = 288;
    private static final float OBST_MIN_H = 2f;
    private static final float STEP_MIN_H = 1f;
    private static final int OBST_MARCH = 12;
    /**
     * Number of single-block steps taken before the obstacle and horizon marches switch to STRIDE
     * steps.
     */
    static final int OBST_FINE = 12;
    private static final int WIDTH_MAX = 7;
    private static final float RUN_MIN_H = STEP_MIN_H;
    private static final float PHI_CANOPY = 0.6f;

    private static final float WALL_FULL_W = 8f;
    private static final float WALL_FULL_H = 12f;
    /**
     * Farthest downwind distance an obstacle can be found: 12 × 2.5 = 30 blocks. It is also the
     * distance at which proximity falls to 0.
     */
    private static final float OBST_REACH = OBST_FINE * STRIDE;
    /**
     * Smoothstep edges for face slope and upwind horizon angle: below 0.45 the flow is treated as
     * attached, above 1 as fully separated.
     */
    private static final float SLOPE_LO = 0.45f;
    private static final float SLOPE_HI = 1f;

    private static final float UP_GAIN = 0.9f;
    private static final float BACK_GAIN = 1f;
    private static final float BACK_REVERSE = 0.7f;
    private static final float BACK_SPEED_CUT = 0.5f;
    private static final float SPLIT_GAIN = 0.8f;
    private static final float SPLIT_HEADON = 0.35f;
    private static final float SPLIT_DIAG = 1f;
    private static final float LOSS_IMPACT = 0.35f;
    private static final float STEP_UP = 0.25f;
    private static final float DOWN_GAIN = 0.7f;
    private static final float LEE_STALL = 0.35f;

    /**
     * Per-cell solved flow: speed multiplier, horizontal deflection (dx, dz), vertical assist vy
     * and backflow strength back. Speed starts at 1 and the rest at 0, which is the neutral state.
     */
    public static final class Flow {
        public final float[] speed = new float[SIZE * SIZE];
        public final float[] dx = new float[SIZE * SIZE];
        public final float[] dz = new float[SIZE * SIZE];
        public final float[] vy = new float[SIZE * SIZE];
        public final float[] back = new float[SIZE * SIZE];

        Flow() {
            Arrays.fill(speed, 1f);
        }
    }

    @FunctionalInterface
    interface HSampler {
        float h(float x, float z);
    }

    /**
     * Double buffer: compute writes the buffer that is not live and then swaps, so readers of live
     * never see a half-written solve.
     */
    private final Flow bufA = new Flow();
    private final Flow bufB = new Flow();
    private volatile Flow live = bufA;
    /**
     * Stays false until the first compute completes; until then both sample methods return neutral
     * and tick re-solves on every call that is not blocked by busy.
     */
    private volatile boolean hasData = false;
    /**
     * Set after each buffer swap and cleared only by clearDirty, so a consumer can poll dirty() to
     * learn that a new solve landed.
     */
    private volatile boolean dirty = false;

    /**
     * A single thread runs solves one at a time; it is a daemon so it does not keep the process
     * alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread th = new Thread(r, "plunderwind-flow");
        th.setDaemon(true);
        return th;
    });
    /**
     * Set by tick when a snapshot starts and cleared when the worker job ends or when a snapshot
     * is abandoned; while set, no new snapshot can begin.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    /**
     * Center and wind direction of the last dispatched solve, compared against on each tick to
     * decide whether to re-solve.
     */
    private int lastCX = Integer.MIN_VALUE;
    private int lastCZ = Integer.MIN_VALUE;
    private float lastDirX = 2f;
    private float lastDirZ = 2f;

    /** Latched by {@link #onBlockChanged}; the next {@link #tick} decides
     *  whether to re-solve. Cleared whenever tick kicks off a solve. */
    private volatile boolean blockEdited = false;
    // A player builds/mines a stream of blocks in quick succession —
    // debounce so we re-solve ~once when building stops instead of
    // spamming a fresh (costly) solve for every single block edit.
    private static final int EDIT_DEBOUNCE_TICKS = 20;
    /**
     * Counts down once per tick and is reset to 20 whenever a solve starts, so edits made within
     * 20 ticks of a solve wait until the count runs out.
     */
    private int editCooldown = 0;
    // Half-width of the central band of the snapshot that is read at full resolution.
    private static final int NEAR_FULL_RES = 48;
    /**
     * Center of the window most recently published to live; sampling and encoding derive the
     * window bounds and edge fade from it.
     */
    private volatile int solvedPx = 0;
    private volatile int solvedPz = 0;
    // Width in blocks of the fade to neutral at the window's edge.
    private static final int EDGE_FADE = 16;

    /**
     * A block near the player changed, so the cached wind flow may be stale.
     * Latch a debounced re-solve; cheap to call per block edit. Chunk coords
     * are ignored.
     */
    public void onBlockChanged(int chunkX, int chunkZ) {
        blockEdited = true;
    }

    private static final Logger LOG = LoggerFactory.getLogger("windlink/flow");
    private int solveCount = 0;
    private long lastSolveNs = 0L;

    // Progressive snapshot: the height grid is read a limited number of rows
    // per tick, within a time budget, so no single tick spikes.
    private static final int SNAP_ROWS_PER_TICK = 48;
    private static final long SNAP_BUDGET_NS = 2_000_000L; // hard per-tick cap on CPU spent snapshotting
    /**
     * Row-major SIDE×SIDE heights with leaves, where index j × SIDE + i holds world (snapBaseX +
     * i, snapBaseZ + j).
     */
    private final float[] snapH = new float[SIDE * SIDE];
    private final float[] snapHNL = new float[SIDE * SIDE]; // leaves-free height
    private ClientLevel snapWorld = null;
    private boolean snapActive = false;
    /**
     * Next snapshot row to read; a snapshot spans several ticks, and continueSnapshot resumes from
     * this row.
     */
    private int snapRow = 0;

    private int snapBaseX, snapBaseZ, snapPx, snapPz;
    private float snapDirX, snapDirZ;
    /**
     * Easing publishes 6 blends with 5 sleeps of 200 ms between them, so a new solve fades in over
     * about one second.
     */
    private static final int EASE_STEPS = 6;
    private static final long EASE_STEP_MS = 200L;
    /**
     * Copies of the previous live speed and direction, used by encodeMix as the blend source.
     */
    private final float[] easeSpeed = new float[SIZE * SIZE];
    private final float[] easeDx = new float[SIZE * SIZE];
    private final float[] easeDz = new float[SIZE * SIZE];
    /**
     * Holds the newest encoded texture. Whoever takes it owns the native buffer and must free it
     * with MemoryUtil.memFree.
     */
    private final AtomicReference<ByteBuffer> readyPixels = new AtomicReference<>();

    public boolean dirty() { return dirty; }
    public void clearDirty() { dirty = false; }
    public boolean hasData() { return hasData; }
    public Flow liveFlow() { return live; }

    /**
     * Writes speed, dx and dz for the nearest cell into out[0..2]. Example: at weight 0.5 a stored
     * speed of 1.6 becomes 1.3 and the deflection is halved.
     */
    public void sample(float wx, float wz, float[] out) {
        if (!ENABLED || !hasData) {
            out[0] = 1f;
            out[1] = 0f;
            out[2] = 0f;
            return;
        }
        Flow f = live;
        // Rounds to the nearest block, then wraps onto the torus: wx = -0.6 rounds to -1, which
        // maps to column 511.
        int ix = Math.floorMod(Math.round(wx), SIZE);
        int iz = Math.floorMod(Math.round(wz), SIZE);
        // Fade out past the window's validity edge: the flow window trails
        // the player each re-solve, so cells beyond it are unsolved and must
        // relax to neutral (1,0,0) rather than show a hard cutoff.
        float w = windowWeight(ix, iz, windowLo(solvedPx), windowLo(solvedPz));
        if (w <= 0f) {
            out[0] = 1f; out[1] = 0f; out[2] = 0f;
            return;
        }
        int idx = iz * SIZE + ix;
        out[0] = f.speed[idx];
        out[1] = f.dx[idx];
        out[2] = f.dz[idx];
        if (w < 1f) { // fade toward neutral: speed→1, dir→0
            out[0] = 1f + (out[0] - 1f) * w;
            out[1] *= w;
            out[2] *= w;
        }
    }

    /**
     * Same lookup and fade as sample, but also returns vy and back in out5[3] and out5[4]; with
     * weight 0.5 all five values move halfway toward neutral.
     */
    public void sample3D(float wx, float wz, float[] out5) {
        if (!ENABLED || !hasData) {
            out5[0] = 1f; out5[1] = 0f; out5[2] = 0f; out5[3] = 0f; out5[4] = 0f;
            return;
        }
        Flow f = live;
        int ix = Math.floorMod(Math.round(wx), SIZE);
        int iz = Math.floorMod(Math.round(wz), SIZE);
        float w = windowWeight(ix, iz, windowLo(solvedPx), windowLo(solvedPz));
        if (w <= 0f) {
            out5[0] = 1f; out5[1] = 0f; out5[2] = 0f; out5[3] = 0f; out5[4] = 0f;
            return;
        }
        int idx = iz * SIZE + ix;
        out5[0] = f.speed[idx];
        out5[1] = f.dx[idx];
        out5[2] = f.dz[idx];
        out5[3] = f.vy[idx]; // signed climb assist (+updraft / -downwash)
        out5[4] = f.back[idx]; // windward-wall bluff (reverse-rush driver)
        if (w < 1f) { // fade toward neutral past the validity edge
            out5[0] = 1f + (out5[0] - 1f) * w;
            out5[1] *= w; out5[2] *= w; out5[3] *= w; out5[4] *= w;
        }
    }

    /**
     * Called once per tick on the client thread. Either advances an in-progress snapshot or
     * decides whether to start a new one; it never runs the solver itself.
     */
    public void tick(ClientLevel world, int px, int pz, float t) {
        if (!ENABLED) {
            if (snapActive) { snapActive = false; snapWorld = null; busy.set(false); }
            return;
        }
        if (snapActive) {
            continueSnapshot(world);
            return;
        }
        float dx = WindField.windBaseX(t);
        float dz = WindField.windBaseZ(t);
        // Moving more than 16 blocks on either axis from the last solve center counts as moved.
        boolean moved = Math.abs(px - lastCX) > 16 || Math.abs(pz - lastCZ) > 16;
        // For unit-length directions, a dot product below 0.985 means the wind has turned by more
        // than about 10 degrees.
        boolean veered = (dx * lastDirX + dz * lastDirZ) < 0.985f;
        // A block the player built/broke since the last solve: re-solve once
        // they stop editing (debounced) so the wind flows around/over the new
        // clutter. Only un-debounce by the cooldown, never shed the flag,
        // so a burst of edits still re-solves once they pause.
        if (editCooldown > 0) editCooldown--;
        boolean built = blockEdited && editCooldown <= 0;
        // Nothing changed and data exists, so the current solve stays.
        if (hasData && !moved && !veered && !built) return;
        // If the worker is still solving or easing, skip this tick; blockEdited remains set, so
        // the edit is handled on a later tick.
        if (!busy.compareAndSet(false, true)) return;
        // The edit flag is cleared only after busy has been acquired, so an edit is never lost to
        // a rejected start.
        blockEdited = false;
        editCooldown = EDIT_DEBOUNCE_TICKS;

        lastCX = px;
        lastCZ = pz;
        lastDirX = dx;
        lastDirZ = dz;

        snapWorld = world;
        // The snapshot spans px-144 to px+143, leaving 44 blocks of margin around the window;
        // sampleH clamps any probe that reaches past the margin.
        snapBaseX = px - WINDOW - PAD;
        snapBaseZ = pz - WINDOW - PAD;
        snapPx = px; snapPz = pz; snapDirX = dx; snapDirZ = dz;
        snapRow = 0;
        snapActive = true;
        continueSnapshot(world);
    }

    /**
     * Reads up to 48 rows per call and stops early when the 2 ms budget is spent. After the last
     * row it dispatches compute to the worker.
     */
    private void continueSnapshot(ClientLevel world) {
        // A level change during the snapshot invalidates the rows already read, so the snapshot is
        // dropped and busy is released.
        if (world != snapWorld) { snapActive = false; snapWorld = null; busy.set(false); return; }
        long tSnap = System.nanoTime();
        int seaLevel = world.getSeaLevel();
        // 288 rows at no more than 48 per call means a full snapshot takes at least 6 ticks.
        int end = Math.min(snapRow + SNAP_ROWS_PER_TICK, SIDE);
        LevelChunk chunk = null;
        int ccx = Integer.MIN_VALUE, ccz = Integer.MIN_VALUE;
        // Central band of rows/columns read at full resolution; outside it
        // only every other row and column is read.
        final int nearLo = SIDE / 2 - NEAR_FULL_RES, nearHi = SIDE / 2 + NEAR_FULL_RES;
        for (int j = snapRow; j < end; j++) {
            // The budget is checked only after the first row, so each call makes progress even
            // when a single row exceeds the budget.
            if (j > snapRow && System.nanoTime() - tSnap > SNAP_BUDGET_NS) {
                snapRow = j;
                TickTimings.flowSnap(System.nanoTime() - tSnap);
                return;
            }
            boolean rowNear = j >= nearLo && j < nearHi;
            // Odd rows outside the band duplicate the row above. That row is even and was read in
            // full, possibly in an earlier call, so the copy is always valid.
            if ((j & 1) == 1 && !rowNear) {
                System.arraycopy(snapH, (j - 1) * SIDE, snapH, j * SIDE, SIDE);
                System.arraycopy(snapHNL, (j - 1) * SIDE, snapHNL, j * SIDE, SIDE);
                continue;
            }
            int wz = snapBaseZ + j;
            int lz = wz & 15;
            int chz = wz >> 4;
            for (int i = 0; i < SIDE; i++) {
                // Outside the near band: odd columns copy the column to their left.
                if ((i & 1) == 1 && (!rowNear || i < nearLo || i >= nearHi)) {
                    snapH[j * SIDE + i] = snapH[j * SIDE + i - 1];
                    snapHNL[j * SIDE + i] = snapHNL[j * SIDE + i - 1];
                    continue;
                }
                int wx = snapBaseX + i;
                int chx = wx >> 4;
                // Consecutive columns share a chunk, so getChunk runs about once per 16 columns
                // instead of once per block.
                if (chx != ccx || chz != ccz) {
                    chunk = world.getChunk(chx, chz);
                    // Chunks that are not loaded come back as EmptyLevelChunk; those cells fall
                    // back to sea level, which treats them as flat.
                    if (chunk instanceof EmptyLevelChunk) chunk = null;
                    ccx = chx; ccz = chz;
                }
                if (chunk != null) {
                    // MOTION_BLOCKING counts leaves and the NO_LEAVES heightmap does not; compute
                    // uses the difference to mark canopy.
                    snapH[j * SIDE + i] = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, wx & 15, lz);
                    snapHNL[j * SIDE + i] = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx & 15, lz);
                } else {
                    snapH[j * SIDE + i] = seaLevel;
                    snapHNL[j * SIDE + i] = seaLevel;
                }
            }
        }
        snapRow = end;
        TickTimings.flowSnap(System.nanoTime() - tSnap);
        if (snapRow < SIDE) return;
        snapActive = false;
        snapWorld = null;
        logSolve();
        // Snapshot fields are copied to locals so the lambda captures fixed values.
        final int baseX = snapBaseX, baseZ = snapBaseZ, fpx = snapPx, fpz = snapPz;
        final float fdx = snapDirX, fdz = snapDirZ;
        // The worker reads snapH and snapHNL in place. busy stays set until the job ends, so tick
        // cannot start a snapshot that overwrites them mid-solve. Any Throwable is logged, and
        // finally still clears busy so a later tick can start another solve.
        worker.submit(() -> {
            try {
                compute(snapH, snapHNL, baseX, baseZ, fpx, fpz, fdx, fdz);
            } catch (Throwable t) {
                LOG.warn("flow solve failed", t);
            } finally {
                busy.set(false);
            }
        });
    }

    /**
     * Counts dispatched solves and logs the first three and every 30th, along with the
     * milliseconds since the previous dispatch.
     */
    private void logSolve() {
        long now = System.nanoTime();
        String since = lastSolveNs == 0L ? "first" : ((now - lastSolveNs) / 1_000_000L) + " ms since previous";
        lastSolveNs = now;
        solveCount++;
        if (solveCount <= 3 || solveCount % 30 == 0) {
            LOG.info("flow re-solve #{} dispatched ({})", solveCount, since);
        }
    }

    /**
     * Canopy mask and blur scratch space; only the worker thread touches them.
     */
    private final float[] canopy = new float[SIDE * SIDE];
    private final float[] canopyTmp = new float[SIDE * SIDE];
    static final int NEUTRAL_R = 128;

    /**
     * Runs on the worker. It fills the spare buffer for the 200×200 window using upwind
     * sheltering, slope speedup, contour deflection, valley channelling, obstacle effects and
     * canopy damping, then swaps and publishes.
     */
    private void compute(float[] h, float[] hNL, int baseX, int baseZ, int px, int pz, float dx, float dz) {
        Flow f = (live == bufA) ? bufB : bufA;
        Flow old = live;

        // Start from the previous solve so cells outside this window keep
        // their values; the old speed/direction are also kept for easing.
        System.arraycopy(old.speed, 0, f.speed, 0, f.speed.length);
        System.arraycopy(old.dx, 0, f.dx, 0, f.dx.length);
        System.arraycopy(old.dz, 0, f.dz, 0, f.dz.length);
        System.arraycopy(old.vy, 0, f.vy, 0, f.vy.length);
        System.arraycopy(old.back, 0, f.back, 0, f.back.length);
        System.arraycopy(old.speed, 0, easeSpeed, 0, easeSpeed.length);
        System.arraycopy(old.dx, 0, easeDx, 0, easeDx.length);
        System.arraycopy(old.dz, 0, easeDz, 0, easeDz.length);

        // A cell counts as canopy when leaves add at least 2 blocks above the leaf-free height;
        // the result is 1 or 0 before blurring.
        for (int i = 0; i < canopy.length; i++) {
            canopy[i] = (h[i] - hNL[i] >= OBST_MIN_H) ? 1f : 0f;
        }
        // A radius-4 blur averages over a 9×9 box, turning the hard mask into a 0..1 foliage
        // density.
        blurCanopy(4);
        HSampler sSolid = (sx, sz) -> sampleH(h, baseX, baseZ, sx, sz);
        HSampler sLeaf = (sx, sz) -> sampleH(hNL, baseX, baseZ, sx, sz);
        HSampler sCan = (sx, sz) -> sampleH(canopy, baseX, baseZ, sx, sz);
        Obstacle obs = new Obstacle();
        for (int dzz = -WINDOW; dzz < WINDOW; dzz++) {
            int wz = pz + dzz;
            for (int dxx = -WINDOW; dxx < WINDOW; dxx++) {
                int wx = px + dxx;

                float ground = sampleH(h, baseX, baseZ, wx, wz);
                float maxAngle = upwindMaxAngle(sSolid, sCan, wx, wz, ground, dx, dz);
                float nearUp = sampleH(h, baseX, baseZ, wx - dx * STRIDE, wz - dz * STRIDE);

                // Sheltering from the upwind horizon: maxAngle 0.2 gives shelter 0.7, and any
                // angle of 0.52 or more bottoms out at 0.22.
                float shelter = 1f - clamp(maxAngle * 1.5f, 0f, 0.78f);
                // Positive when the ground rises from 2.5 blocks upwind; a slope of 0.5 gives
                // speedup 1.35, and the speedup is capped at 1.6.
                float slope = (ground - nearUp) / STRIDE;
                float speedup = 1f + clamp(slope * 0.7f, 0f, 0.6f);
                float sp = clamp(shelter * speedup, 0.25f, 1.8f);

                // Central differences over ±2 blocks; the 0.25 factor turns them into height
                // change per block.
                float hx = sampleH(h, baseX, baseZ, wx + 2, wz) - sampleH(h, baseX, baseZ, wx - 2, wz);
                float hz = sampleH(h, baseX, baseZ, wx, wz + 2) - sampleH(h, baseX, baseZ,  wx, wz - 2);
                float gx = hx * 0.25f, gz = hz * 0.25f;
                float glen = (float) Math.sqrt(gx * gx + gz * gz);
                float dfx = 0f, dfz = 0f;

                // On slopes facing the wind, deflect along the contour so the
                // flow goes around rather than pressing straight over the crest.
                if (glen > 0.06f) {
                    float gnx = gx / glen, gnz = gz / glen;
                    float facing = dx * gnx + dz * gnz;
                    // A positive dot product means the terrain rises along the wind, i.e. a
                    // windward slope.
                    if (facing > 0f) {
                        // The contour direction is perpendicular to the gradient; it is flipped to
                        // point downwind so the deflection never opposes the wind.
                        float cx = -gnz, cz = gnx;
                        if (dx * cx + dz * cz < 0f) { cx = -cx; cz = -cz; }
                        // Example: a head-on face (facing 1) with gradient length 0.5 gives k = 1
                        // × 0.45 × 0.8 = 0.36.
                        float k = facing * clamp(glen * 0.9f, 0f, 1f) * 0.8f;
                        dfx = cx * k;
                        dfz = cz * k;
                    }
                }

                // Valley channelling: find the deepest valley over several radii
                // and steer the wind along its axis, speeding it up.
                float bestValley = 0f;
                float bestAx = 1f, bestAz = 0f;
                for (int s = 0; s < VALLEY_RADII.length; s++) {
                    float R = VALLEY_RADII[s];
                    float maxRise = -1e9f, minRise = 1e9f;
                    float alongX = 1f, alongZ = 0f;
                    // The axis with the smallest two-sided rise is the open valley floor
                    // direction; the largest rise measures the walls across it.
                    for (int a = 0; a < 4; a++) {
                        float ux = AXIS_X[a], uz = AXIS_Z[a];
                        float hP = sampleH(h, baseX, baseZ, wx + ux * R, wz + uz * R);
                        float hM = sampleH(h, baseX, baseZ, wx - ux * R, wz - uz * R);
                        // The weaker wall counts: a one-sided rise is a cliff/ledge, not a valley.
                        float rise = Math.min(hP - ground, hM - ground);
                        if (rise > maxRise) maxRise = rise;
                        if (rise < minRise) { minRise = rise; alongX = ux; alongZ = uz; }
                    }
                    // Example at R = 7: walls rising 3 blocks with the floor axis at -1 give (3 -
                    // 0) / 3.15 ≈ 0.95.
                    float v = clamp((maxRise - Math.max(minRise, 0f)) / (R * VALLEY_DEPTH_PER_R), 0f, 1f);
                    if (v > bestValley) { bestValley = v; bestAx = alongX; bestAz = alongZ; }
                }
                if (bestValley > 0f) {
                    float ax = bestAx, az = bestAz;
                    if (dx * ax + dz * az < 0f) { ax = -ax; az = -az; } // follow the wind's HEADING
                    dfx += ax * bestValley * VALLEY_STEER;
                    dfz += az * bestValley * VALLEY_STEER;
                    // A full-strength valley raises speed by up to 80%.
                    sp *= 1f + bestValley * VALLEY_VENTURI;
                }

                // Walls and steps downwind: updraft, backflow, splitting and lee effects.
                analyzeObstacle(sSolid, sLeaf, sCan, wx, wz, ground, dx, dz, maxAngle, obs);
                dfx += obs.ddx;
                dfz += obs.ddz;
                sp *= obs.spMul;
                float vy = obs.vy, back = obs.back;

                // Clamped before canopy damping, so dense foliage can still push speed below 0.25:
                // 0.25 × 0.35 ≈ 0.09.
                sp = clamp(sp, 0.25f, 2.4f);

                // Canopy foliage damps the wind speed.
                sp *= 1f - 0.65f * sampleH(canopy, baseX, baseZ, wx, wz);

                // Deflection is clamped per axis to [-1, 1], the range packTexel maps onto 0..255.
                dfx = clamp(dfx, -1f, 1f);
                dfz = clamp(dfz, -1f, 1f);

                // The cell is stored at its torus position, overwriting whatever older window held
                // that slot; cells outside this window keep their copied values.
                int ix = Math.floorMod(wx, SIZE);
                int iz = Math.floorMod(wz, SIZE);
                int idx = iz * SIZE + ix;
                f.speed[idx] = sp;
                f.dx[idx] = dfx;
                f.dz[idx] = dfz;
                f.vy[idx] = clamp(vy, -2f, 2f);
                f.back[idx] = clamp(back, 0f, 2f);
            }
        }

        // The first solve is published at full strength with no easing, because there is no
        // earlier field to blend from.
        boolean first = !hasData;
        // live is written before the volatile hasData, so a reader that sees hasData also sees
        // this buffer. The window moves only with it, so the old buffer is never read through
        // the new window.
        live = f;
        solvedPx = px; solvedPz = pz;
        hasData = true;
        dirty = true;

        // Easing runs inside the worker job, so busy stays set for about a second after the swap
        // and no new snapshot can start during that time.
        publishEased(f, first);
    }

    /**
     * Publishes a series of blends from the previous field to f. Each publish replaces the last,
     * so a consumer that polls slowly may skip steps.
     */
    private void publishEased(Flow f, boolean hard) {
        if (hard) {
            publishPixels(encodeMix(f, 1f));
            return;
        }
        for (int k = 1; k <= EASE_STEPS; k++) {
            float e = k / (float) EASE_STEPS;
            // Smoothstep easing: k = 1 gives e ≈ 0.074, k = 3 gives 0.5 and k = 6 gives 1.
            e = e * e * (3f - 2f * e);
            publishPixels(encodeMix(f, e));
            if (k < EASE_STEPS) {
                // On interrupt, the thread's interrupt flag is restored and the remaining steps
                // are skipped.
                try { Thread.sleep(EASE_STEP_MS); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt(); return;
                }
            }
        }
    }

    /**
     * Encodes SIZE×SIZE texels as R, G, B, A bytes in row-major iz × SIZE + ix order. The buffer
     * is native memory allocated with memAlloc, so its owner must free it.
     */
    private ByteBuffer encodeMix(Flow f, float e) {
        int n = SIZE * SIZE;
        // 512 × 512 × 4 bytes is 1 MiB per encoded texture.
        ByteBuffer bb = MemoryUtil.memAlloc(n * 4);
        float ie = 1f - e;
        int span = 2 * WINDOW;
        int loX = windowLo(solvedPx), loZ = windowLo(solvedPz);
        for (int i = 0; i < n; i++) {
            int ix = i % SIZE, iz = i / SIZE;
            int ox = ix - loX; if (ox < 0) ox += SIZE;
            int oz = iz - loZ; if (oz < 0) oz += SIZE;
            // Cells outside the window get 0x80 for R, G and B, the same bytes packTexel produces
            // for speed 1 and zero deflection, with alpha 0.
            if (!insideWindow(ix, iz, loX, loZ)) {
                bb.put((byte) 0x80).put((byte) 0x80).put((byte) 0x80).put((byte) 0);
                continue;
            }
            // Linear blend between the previous and the new field; with e = 1 the eased copies
            // drop out.
            float sp = easeSpeed[i] * ie + f.speed[i] * e;
            float dfx = easeDx[i] * ie + f.dx[i] * e;
            float dfz = easeDz[i] * ie + f.dz[i] * e;
            // Distance to the nearest window edge, with the same fade as windowWeight, so the
            // texture and the point samples agree near the border.
            int edge = Math.min(Math.min(ox, span - 1 - ox), Math.min(oz, span - 1 - oz));
            if (edge < EDGE_FADE) {
                float w = edge / (float) EDGE_FADE;
                sp = 1f + (sp - 1f) * w;
                dfx *= w;
                dfz *= w;
            }
            // Bytes are written from the high byte down, so the packed value becomes R, G, B, A in
            // memory order.
            int p = packTexel(sp, dfx, dfz);
            bb.put((byte) (p >>> 24));
            bb.put((byte) (p >>> 16));
            bb.put((byte) (p >>> 8));
            bb.put((byte) p);
        }
        bb.flip();
        return bb;
    }

    /**
     * Torus column or row where the window starts: solvedPx = 50 gives floorMod(-50, 512) = 462,
     * so the window wraps over columns 462..511 and 0..149.
     */
    static int windowLo(int solvedCoord) {
        return Math.floorMod(solvedCoord - WINDOW, SIZE);
    }

    /**
     * Offsets are taken modulo SIZE from the window start, so a window that wraps past 511 is
     * handled.
     */
    static boolean insideWindow(int ix, int iz, int loX, int loZ) {
        int span = 2 * WINDOW;
        int ox = ix - loX; if (ox < 0) ox += SIZE;
        int oz = iz - loZ; if (oz < 0) oz += SIZE;
        return ox < span && oz < span;
    }

    /**
     * Returns 0 outside the window and rises linearly to 1 over the first 16 cells in from each
     * edge: an offset of 4 gives 0.25, and an offset of 199 (the last cell) gives 0.
     */
    static float windowWeight(int ix, int iz, int loX, int loZ) {
        int span = 2 * WINDOW;
        int ox = ix - loX; if (ox < 0) ox += SIZE;
        int oz = iz - loZ; if (oz < 0) oz += SIZE;
        if (ox >= span || oz >= span) return 0f;
        // Both the near and far sides count, using span - 1 - offset for the far side.
        int edge = Math.min(Math.min(ox, span - 1 - ox), Math.min(oz, span - 1 - oz));
        return edge >= EDGE_FADE ? 1f : edge / (float) EDGE_FADE;
    }

    /**
     * Maps speed 0..2 to R 0..255 (speeds up to 2.4 saturate at 255) and deflection -1..1 to G and
     * B 0..255; alpha is always 255.
     */
    static int packTexel(float sp, float dfx, float dfz) {
        int r = clamp255(Math.round(sp / 2f * 255f));
        int g = clamp255(Math.round((dfx * 0.5f + 0.5f) * 255f));
        int b = clamp255(Math.round((dfz * 0.5f + 0.5f) * 255f));
        return (r << 24) | (g << 16) | (b << 8) | 0xFF;
    }

    /**
     * Swaps in the new buffer and frees the one it replaces if no consumer took it, so an
     * unconsumed texture is not left allocated.
     */
    private void publishPixels(ByteBuffer bb) {
        ByteBuffer stale = readyPixels.getAndSet(bb);
        if (stale != null) MemoryUtil.memFree(stale);
    }

    /**
     * Hands over the pending buffer and leaves null; the caller becomes responsible for memFree.
     */
    public ByteBuffer takeReadyPixels() {
        return readyPixels.getAndSet(null);
    }

    /**
     * Encodes the current live field at full strength into a new native buffer that the caller
     * must free.
     */
    public ByteBuffer encodeLiveNow() {
        return encodeMix(live, 1f);
    }

    private static int clamp255(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /**
     * Separable box blur: a horizontal pass into canopyTmp, then a vertical pass back into canopy.
     * Indices are clamped at the borders, repeating the edge cells.
     */
    private void blurCanopy(int radius) {
        float inv = 1f / (2 * radius + 1);
        for (int j = 0; j < SIDE; j++) {
            int row = j * SIDE;
            for (int i = 0; i < SIDE; i++) {
                float sum = 0f;
                for (int k = -radius; k <= radius; k++) {
                    int ii = i + k;
                    // Clamping the index repeats the border cell, so the blur neither shrinks nor
                    // darkens the mask at the edges.
                    if (ii < 0) ii = 0; else if (ii >= SIDE) ii = SIDE - 1;
                    sum += canopy[row + ii];
                }
                canopyTmp[row + i] = sum * inv;
            }
        }
        for (int i = 0; i < SIDE; i++) {
            for (int j = 0; j < SIDE; j++) {
                float sum = 0f;
                for (int k = -radius; k <= radius; k++) {
                    int jj = j + k;
                    if (jj < 0) jj = 0; else if (jj >= SIDE) jj = SIDE - 1;
                    sum += canopyTmp[jj * SIDE + i];
                }
                canopy[j * SIDE + i] = sum * inv;
            }
        }
    }

    /**
     * Returns the steepest upwind terrain rise per distance, which serves as a horizon angle:
     * single-block steps out to 12, then 2.5-block steps out to 40.
     */
    static float upwindMaxAngle(HSampler solid, HSampler canopyMask, float wx, float wz, float ground, float dx, float dz) {
        float maxAngle = 0f;
        // The fine pass catches near walls that a 2.5-block stride could step over.
        for (int d = 1; d <= OBST_FINE; d++) {
            float ux = wx - dx * d;
            float uz = wz - dz * d;
            float ang = (solid.h(ux, uz) - ground) / (float) d;
            // Foliage is partly porous, so full canopy cuts an angle's effect by 40%.
            ang *= 1f - 0.4f * canopyMask.h(ux, uz);
            if (ang > maxAngle) maxAngle = ang;
        }
        // The coarse pass re-covers the first 12 blocks and extends the search to 40 blocks
        // upwind.
        for (int s = 1; s <= MARCH; s++) {
            float ux = wx - dx * (s * STRIDE);
            float uz = wz - dz * (s * STRIDE);
            float ang = (solid.h(ux, uz) - ground) / (s * STRIDE);
            ang *= 1f - 0.4f * canopyMask.h(ux, uz);
            if (ang > maxAngle) maxAngle = ang;
        }
        return maxAngle;
    }

    /**
     * Scratch result reused across all cells in compute; analyzeObstacle resets every field on
     * each call.
     */
    static final class Obstacle {
        float vy, back, ddx, ddz, spMul;
        float widthWall;
        boolean haveWall;
    }

    // Wall/step analysis used by compute(). Fills o; solid = height with
    // leaves, leafFree = height without leaves, canopyMask = 0..1 foliage mask
    // (porosity).
    static void analyzeObstacle(HSampler solid, HSampler leafFree, HSampler canopyMask,
                                float wx, float wz, float ground, float dx, float dz,
                                float maxAngleLee, Obstacle o) {
        // Resets all outputs so values from the previous cell never leak into this one.
        o.vy = o.back = o.ddx = o.ddz = 0f;
        o.spMul = 1f; o.widthWall = 0f; o.haveWall = false;

        // The wind direction rotated 90 degrees; the side of the obstacle face is probed along
        // this line.
        float perpX = -dz, perpZ = dx;

        // March downwind for the first rise of at least OBST_MIN_H: unit
        // steps first, then coarser strides out to OBST_REACH.
        float obstDist = -1f, obstRise = 0f, prevRise = 0f, faceRun = STRIDE;
        float ox = wx, oz = wz;
        float lastStepRise = 0f;
        // Example: a rise of at least 2 first found at 5 blocks gives obstDist 5, faceRun 1, and
        // prevRise equal to the rise seen at 4 blocks.
        for (int b = 1; b <= OBST_FINE; b++) {
            float sx = wx + dx * b, sz = wz + dz * b;
            float rise = solid.h(sx, sz) - ground;
            if (rise >= OBST_MIN_H) {
                obstDist = b; obstRise = rise; ox = sx; oz = sz;
                // prevRise is the rise at the step just before the wall, so faceSlope measures how
                // abruptly the face starts.
                faceRun = 1f; prevRise = lastStepRise;
                break;
            }
            lastStepRise = rise;
        }
        // The coarse march runs at 14.5, 17, ... 29.5 blocks; the next step, 32, exceeds the
        // 30-block reach and stops the loop.
        if (obstDist < 0f) {
            for (int s = 1; s <= OBST_MARCH; s++) {
                // Coarse steps start past the fine range, so no distance is tested twice.
                float d = OBST_FINE + s * STRIDE;
                if (d > OBST_REACH) break;
                float sx = wx + dx * d, sz = wz + dz * d;
                float rise = solid.h(sx, sz) - ground;
                if (rise >= OBST_MIN_H) {
                    obstDist = d; obstRise = rise; ox = sx; oz = sz; faceRun = STRIDE; prevRise = lastStepRise;
                    break;
                }
                lastStepRise = rise;
            }
        }

        o.haveWall = obstDist >= 0f;
        if (o.haveWall) {
            // Obstacle width: walk only the face line (o +/- k*perp) perpendicular to the wind.
            int runR = 0, runL = 0;
            // Counts contiguous cells on each side of the hit whose rise is at least 1, up to 7,
            // and stops at the first gap.
            for (int k = 1; k <= WIDTH_MAX; k++) {
                if (solid.h(ox + perpX * k, oz + perpZ * k) - ground >= RUN_MIN_H) runR++; else break;
            }
            for (int k = 1; k <= WIDTH_MAX; k++) {
                if (solid.h(ox - perpX * k, oz - perpZ * k) - ground >= RUN_MIN_H) runL++; else break;
            }
            // The width ranges from 1 to 15 cells, counting the hit cell.
            int width = runL + 1 + runR;

            float ghx = solid.h(ox + 2f, oz) - solid.h(ox - 2f, oz);
            float ghz = solid.h(ox, oz + 2f) - solid.h(ox, oz - 2f);
            float glen = (float) Math.sqrt(ghx * ghx + ghz * ghz);
            float intoFace = 0f, faceTanAbs = 0f;
            if (glen > 0.0001f) {
                float unx = ghx / glen, unz = ghz / glen;
                // How squarely the wind meets the face: 1 when it blows straight up the gradient,
                // 0 when it runs along or away from it.
                intoFace = clamp(dx * unx + dz * unz, 0f, 1f);
                // The wind's component along the face; diagonal hits increase splitting.
                faceTanAbs = Math.abs(dx * (-unz) + dz * unx);
            } else {
                intoFace = 1f; faceTanAbs = 0f;
            }
            // Example: a rise going from 0 to 3 over one block gives slope 3, which makes separate
            // 1.
            float faceSlope = (obstRise - prevRise) / Math.max(faceRun, 1f);

            float faceCanopy = canopyMask.h(ox, oz);
            float solidRise = leafFree.h(ox, oz) - ground;
            // If the wall is still at least 2 blocks tall without leaves it is solid; otherwise
            // foliage lets through up to 60% of the effect.
            float porosity = (solidRise >= OBST_MIN_H) ? 0f : PHI_CANOPY * faceCanopy;
            float solidity = 1f - porosity;

            // Width 2 or less scores 0 and width 8 or more scores 1. Narrow obstacles split the
            // flow sideways, while wide walls drive updraft and backflow.
            float widthWall = clamp((width - 2f) / (WALL_FULL_W - 2f), 0f, 1f);
            float splitWeight = 1f - widthWall;
            float heightNorm = clamp(obstRise / WALL_FULL_H, 0f, 1f);
            // Proximity is 1 right at the wall and falls linearly to 0 at 30 blocks.
            float proximity = clamp(1f - obstDist / OBST_REACH, 0f, 1f);
            float separate = smoothstep(SLOPE_LO, SLOPE_HI, faceSlope);

            o.widthWall = widthWall;

            // Updraft scales with height, squareness, nearness, width and solidity; walls that
            // separate the flow get the full amount and gentle faces get 60% of it.
            float updraft = UP_GAIN * heightNorm * intoFace * proximity * (0.35f + 0.65f * widthWall) * solidity;
            updraft *= 0.6f + 0.4f * separate;
            o.vy += updraft;

            // Backflow needs a wide, abrupt, solid face: it turns the deflection back upwind by
            // 0.7 × b and cuts speed by up to half.
            float b = BACK_GAIN * widthWall * separate * intoFace * proximity * solidity;
            o.ddx += (-dx) * b * BACK_REVERSE;
            o.ddz += (-dz) * b * BACK_REVERSE;
            o.spMul *= 1f - b * BACK_SPEED_CUT;
            o.back += b;

            // Compares the terrain 3 blocks to either side of the cell to choose which way the
            // split flow goes.
            float sideP = solid.h(wx + perpX * 3f, wz + perpZ * 3f) - ground;
            float sideM = solid.h(wx - perpX * 3f, wz - perpZ * 3f) - ground;
            // tanh steers the split toward the lower side: sideP 4 and sideM 0 give tanh(-2) ≈
            // -0.96, i.e. toward the minus side.
            float latSign = (float) Math.tanh((sideM - sideP) * 0.5);
            // Splitting grows for narrow obstacles and for glancing hits; a head-on face keeps
            // 0.35 of the gain.
            float split = SPLIT_GAIN * splitWeight * intoFace * proximity * (SPLIT_HEADON + SPLIT_DIAG * faceTanAbs);
            o.ddx += perpX * latSign * split;
            o.ddz += perpZ * latSign * split;
            // Impact loss cuts speed by up to 35% for a close, head-on, wide wall.
            o.spMul *= 1f - LOSS_IMPACT * intoFace * proximity * (0.3f + 0.7f * widthWall);
        } else {
            // With no wall found, a 1–2 block step 2.5 blocks downwind gives a small lift of 0.25,
            // reduced by foliage.
            float sx = wx + dx * STRIDE, sz = wz + dz * STRIDE;
            float stepRise = solid.h(sx, sz) - ground;
            if (stepRise >= STEP_MIN_H && stepRise < OBST_MIN_H) {
                float stepSolid = 1f - PHI_CANOPY * canopyMask.h(sx, sz);
                o.vy += STEP_UP * stepSolid;
            }
        }

        // attach is 1 when the upwind horizon is gentle (below 0.45) and 0 when it is steep (above
        // 1).
        float attach = 1f - smoothstep(SLOPE_LO, SLOPE_HI, maxAngleLee);
        // Positive when the ground falls away 2.5 blocks downwind; a drop of 2.5 blocks or more
        // gives the full downwash of -0.7 when attached.
        float leeDrop = ground - solid.h(wx + dx * STRIDE, wz + dz * STRIDE);
        float leeSolid = 1f - PHI_CANOPY * canopyMask.h(wx + dx * STRIDE, wz + dz * STRIDE);
        if (leeDrop > 0f) {
            // Downwash happens only while the flow is attached; separated flow leaves the lee
            // slope alone.
            o.vy -= DOWN_GAIN * attach * clamp(leeDrop / STRIDE, 0f, 1f) * leeSolid;
        }
        float lgx = solid.h(wx + 2f, wz) - solid.h(wx - 2f, wz);
        float lgz = solid.h(wx, wz + 2f) - solid.h(wx, wz - 2f);
        float lglen = (float) Math.sqrt(lgx * lgx + lgz * lgz);
        // The local slope facing into the wind, computed with the same ±2-block central difference
        // as at the face.
        float intoFaceLee = (lglen > 0.0001f) ? clamp(dx * (lgx / lglen) + dz * (lgz / lglen), 0f, 1f) : 0f;
        // Separated flow over a windward slope stalls, losing up to 35% of its speed.
        o.spMul *= 1f - LEE_STALL * (1f - attach) * intoFaceLee;
    }

    /**
     * Clamps x to [e0, e1] and applies the cubic 3t² - 2t³; for example x = 0.725 with edges 0.45
     * and 1 gives t = 0.5 and returns 0.5.
     */
    private static float smoothstep(float e0, float e1, float x) {
        float t = clamp((x - e0) / (e1 - e0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Nearest-block lookup in a snapshot-shaped array, given world coordinates. It is also used on
     * the canopy mask.
     */
    private static float sampleH(float[] h, int baseX, int baseZ, float wx, float wz) {
        int i = Math.round(wx) - baseX;
        int j = Math.round(wz) - baseZ;
        // Out-of-range probes clamp to the snapshot border and repeat edge heights instead of
        // failing.
        if (i < 0) i = 0; else if (i >= SIDE) i = SIDE - 1;
        if (j < 0) j = 0; else if (j >= SIDE) j = SIDE - 1;
        return h[j * SIDE + i];
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
