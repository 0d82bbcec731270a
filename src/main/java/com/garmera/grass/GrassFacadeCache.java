package com.garmera.grass;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Snapshot → renderable cache for the distant facade pass.
 *
 * Each tuft carries its cell origin, its roll, and the light/tint it doesn't own per-blade. Its blades
 * store ABSOLUTE world positions and plain colors, so the renderer can stream {@link #live()} with no
 * per-blade math.
 *
 * <p>A rebuild runs on a background thread whenever {@link #currentSignature()} changes — not on
 * player motion.
 */
public final class GrassFacadeCache {

    /** Tuft budget; beyond it cells are thinned by a stable per-cell hash. */
    public static final int MAX_FACADE_TUFTS = 60000;
    /** Blade buffer guard — {@link #MAX_FACADE_TUFTS} × the densest {@link GrassFacadeMath#bladesPerTuft} (4). */
    public static final int MAX_FACADE_BLADES = 240000;
    /** Min ms between rebuild submits — shields against a rapid-toggle flood of the async path. */
    private static final long REBUILD_COOLDOWN_MS = 100L;

    private GrassFacadeCache() {}

    /** Resolved facade tufts and their blades, as parallel arrays. */
    public static final class Built {
        /**
         * tStart and tCount index the blade arrays: tuft i owns blades [tStart[i], tStart[i] +
         * tCount[i]).
         */
        public final int[] tx, tz, ty, tLight, tStart, tCount;
        public final float[] tPhi, tClimb, tExist;       // origin-fixed roll + climb + existence hash
        public final float[] tDirX, tDirZ, tPush;        // wind sway, see refreshTuft
        public final float[] bx, by, bz, lenBase, basePix;
        public final int[] colorBase, colorTip;
        public final int totalTufts, totalBlades;
        public final long signature;
        Built(int tufts, int blades, long signature) {
            tx = new int[tufts]; tz = new int[tufts]; ty = new int[tufts];
            tLight = new int[tufts]; tStart = new int[tufts]; tCount = new int[tufts];
            tPhi = new float[tufts]; tClimb = new float[tufts]; tExist = new float[tufts];
            tDirX = new float[tufts]; tDirZ = new float[tufts]; tPush = new float[tufts];
            bx = new float[blades]; by = new float[blades]; bz = new float[blades];
            lenBase = new float[blades]; basePix = new float[blades];
            colorBase = new int[blades]; colorTip = new int[blades];
            totalTufts = tufts; totalBlades = blades; this.signature = signature;
        }
        public int tuftCount() { return tx.length; }
    }

    /**
     * This signature starts from Long.MIN_VALUE, so the first maintain mismatches unless
     * currentSignature happens to equal it.
     */
    private static final Built EMPTY = new Built(0, 0, Long.MIN_VALUE);
    // Last completed build, swapped in whole by the worker.
    private static volatile Built live = EMPTY;

    /** The most recently published build. */
    public static Built live() { return live; }

    /** Wall-clock ms the most recent background build took. */
    private static volatile double lastBuildDurMs = 0;
    public static double lastBuildDurationMs() { return lastBuildDurMs; }

    /**
     * At most one build is in flight. The flag is set by compareAndSet in maintain and cleared in
     * the worker's finally block.
     */
    private static final AtomicBoolean BUILDING = new AtomicBoolean(false);
    // Timestamp of the last rebuild SUBMIT (ms) — spaces rebuilds apart under a rapid-toggle flood.
    private static volatile long lastBuildMs = 0L;

    /**
     * A single thread keeps builds strictly sequential; it is a daemon so it never keeps the JVM
     * alive on exit.
     */
    private static final ExecutorService WORKER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "plundergrass-facade");
                t.setDaemon(true);
                return t;
            });

    /** Signature of the facade snapshot generation and the settings that shape {@link #build}. */
    public static long currentSignature() {
        // This is a ×31 hash chain. Player motion does not enter it, so walking alone never
        // triggers a rebuild.
        long s = GrassStrands.facadeGeneration();
        s = s * 31L + GrassFacadeMath.bladesPerTuft(clamp01(GrassConfig.facadeDensity));
        // The color/shade knobs shape the baked blade colors, so they live in the stamp too.
        s = s * 31L + Float.floatToIntBits(clamp(GrassConfig.brightness, 0.5f, 1.5f));
        s = s * 31L + Float.floatToIntBits(clamp(GrassConfig.saturation, 0f, 1.5f));
        s = s * 31L + Float.floatToIntBits(clamp(GrassConfig.baseShade, 0f, 1f));
        s = s * 31L + Float.floatToIntBits(clamp(GrassConfig.tipLight, 0f, 1f));
        s = s * 31L + Float.floatToIntBits(clamp(GrassConfig.colorGrain, 0f, 1f));
        // A swapped palette has a new identity, which voids the stamp.
        s = s * 31L + System.identityHashCode(GrassPalette.palette());
        s = s * 31L + GrassPalette.packRes();
        return s;
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    private static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /**
     * Reconcile the live tuft collection against the current snapshot + config.
     * <ul>
     *   <li>Signature unchanged → nothing to do.</li>
     *   <li>Otherwise rebuild on the background thread, publishing atomically.</li>
     * </ul>
     * Too-soon-to-rebuild simply skips and the next call retries.
     */
    public static void maintain(float t, float rain) {
        long want = currentSignature();
        if (live.signature == want) return;
        long now = System.currentTimeMillis();
        // The cooldown is checked before the compareAndSet, so a rejected call never takes the
        // flag.
        if (now - lastBuildMs < REBUILD_COOLDOWN_MS) return;
        if (!BUILDING.compareAndSet(false, true)) return;

        // The timestamp is stamped only after winning the flag, so that skipped calls don't push
        // the cooldown forward.
        lastBuildMs = now;
        // The snapshot array is taken on the calling thread; the worker bakes these cells even if
        // the facade moves on meanwhile.
        GrassFacade.Cell[] snap = GrassStrands.facade().snapshot();
        WORKER.submit(() -> {
            try {
                long t0 = System.nanoTime();
                // build reads GrassConfig again on the worker. If a knob changes in between, the
                // result carries the older want, and the next maintain mismatches and rebuilds.
                Built b = build(snap, want, t, rain);
                lastBuildDurMs = (System.nanoTime() - t0) / 1_000_000.0;
                // The whole Built is published through the volatile field, so the renderer never
                // sees a half-filled one.
                live = b;
            } catch (Throwable ignored) {
                // never let a background-build failure kill the worker; next cycle retries
            } finally {
                // The flag is cleared even on failure. live then keeps its old signature, so the
                // next call past the cooldown retries.
                BUILDING.set(false);
            }
        });
    }

    /**
     * Resolve every facade tuft (blade origins, per-tuft roll, colors, tint, light) from a facade
     * snapshot into a {@link Built} with parallel arrays ready to stream, then pre-roll each tuft's
     * wind sway.
     */
    static Built build(GrassFacade.Cell[] cells, long signature, float t, float rain) {
        final int packRes = GrassPalette.packRes();
        final int bladesPer = GrassFacadeMath.bladesPerTuft(clamp01(GrassConfig.facadeDensity));
        // An empty result still carries the signature, so an empty snapshot does not trigger
        // rebuilds every call.
        if (cells.length == 0 || bladesPer <= 0) return new Built(0, 0, signature);

        final float brightness = clamp(GrassConfig.brightness, 0.5f, 1.5f);
        final float saturation = clamp(GrassConfig.saturation, 0f, 1.5f);
        final float baseShade  = clamp(GrassConfig.baseShade, 0f, 1f);
        final float tipLight   = clamp(GrassConfig.tipLight, 0f, 1f);
        final float colorGrain = clamp(GrassConfig.colorGrain, 0f, 1f);
        // Color adjustment is skipped entirely when every knob is at its neutral value.
        final boolean colorAdjust = brightness != 1f || saturation != 1f || baseShade != 0f || tipLight != 0f;
        // With 120000 cells and a 60000 budget, the keep threshold is 0.5 and at most 60000 tufts
        // are resolved. A hash pick can land above or below that count, which is why the loop caps
        // it and trim exists.
        final float cellKeep = GrassFacadeMath.cellKeep(cells.length, MAX_FACADE_TUFTS);
        final int keptCells = GrassFacadeMath.effectiveTufts(cells.length, MAX_FACADE_TUFTS);
        // 60000 × 4 equals MAX_FACADE_BLADES, so this cap binds only if bladesPerTuft ever exceeds
        // 4.
        final int maxBlades = Math.min(MAX_FACADE_BLADES, keptCells * bladesPer);
        Built b = new Built(keptCells, maxBlades, signature);

        int ti = 0, blade = 0;
        for (GrassFacade.Cell c : cells) {
            // Once the budget fills, the remaining cells are dropped, so snapshot order decides
            // which kept cells win.
            if (ti >= keptCells || blade >= maxBlades) break;
            // Over the tuft budget, keep a stable hash-picked share of the cells.
            if (cellKeep < 1.0f && GrassSway.hash01(c.x + 0.5f, c.z + 0.5f) >= cellKeep) continue;
            // The last tuft is clipped to the remaining blade budget.
            int n = Math.min(bladesPer, maxBlades - blade);
            if (n <= 0) break;
            final float baseX = c.x + 0.5f, baseZ = c.z + 0.5f;

            float hD = GrassSway.hash01(c.x + 23.1f, c.z - 9.4f);
            int slotLenPx = GrassPalette.pickLenPx(hD);
            // This converts the length to block units: 8 px at packRes 16 gives 0.5.
            float lenBaseSlot = (float) slotLenPx / packRes;

            int tR = (c.tint >> 16) & 0xFF, tG = (c.tint >> 8) & 0xFF, tB = c.tint & 0xFF;
            b.tx[ti] = c.x; b.tz[ti] = c.z; b.ty[ti] = c.y; b.tLight[ti] = c.light;
            // Roll + existence are origin-fixed, so they resolve once here.
            b.tPhi[ti] = GrassSway.hash01(c.x - 15.9f, c.z - 3.2f) * 6.2832f;
            b.tClimb[ti] = (c.y + 1) * 2.2f;
            b.tExist[ti] = GrassSway.hash01(c.x + 7.3f, c.z + 11.7f);
            int written = 0;
            b.tStart[ti] = blade;
            for (int bl = 0; bl < n; bl++) {
                float hA = GrassSway.hash01(c.x + bl * 37.19f, c.z - bl * 21.73f);
                // Base and tip use the same hA, so both colors come from the same palette pick.
                int pb = GrassPalette.tintTexel(GrassPalette.pickBaseTexel(hA), tR, tG, tB);
                int pt = GrassPalette.tintTexel(GrassPalette.pickTipTexel(hA), tR, tG, tB);
                if (colorAdjust) {
                    // The base is darkened by baseShade (passed negated) and the tip is lit by
                    // tipLight.
                    pb = GrassStrandRenderer.adjusted((pb >> 16) & 0xFF, (pb >> 8) & 0xFF, pb & 0xFF,
                            -baseShade, saturation, brightness);
                    pt = GrassStrandRenderer.adjusted((pt >> 16) & 0xFF, (pt >> 8) & 0xFF, pt & 0xFF,
                            tipLight, saturation, brightness);
                }
                if (colorGrain > 0f) {   // same per-blade multiplicative grain on base and tip
                    float hG = GrassSway.hash01(c.x + 71.3f + bl * 4.9f, c.z - 53.7f + bl * 10.3f);
                    pb = GrassStrandRenderer.grained(pb, hG, colorGrain);
                    pt = GrassStrandRenderer.grained(pt, hG, colorGrain);
                }
                float bPix = 0f;
                float lenBaseBlade = lenBaseSlot;
                if (bl > 0) {   // blade 0 is the centre; 1+ scatter within the block footprint
                    float hBl = GrassSway.hash01(c.x + 61.7f + bl * 17.3f, c.z - 37.3f + bl * 13.1f);
                    // Blades 1 and 2 sit one pixel either side of centre; further blades hash to two out.
                    bPix = (bl == 1) ? -1f : (bl == 2) ? 1f : (hBl < 0.5f) ? -2f : 2f;
                    // Scattered blades get 0.7 to 1.25 times the slot length.
                    lenBaseBlade = lenBaseSlot * (0.7f + hBl * 0.55f);
                }

                b.bx[blade] = baseX;            // world block centre — no reanchor
                b.by[blade] = c.y + 1;
                b.bz[blade] = baseZ;
                b.lenBase[blade] = lenBaseBlade;
                b.basePix[blade] = bPix;
                b.colorBase[blade] = pb;
                b.colorTip[blade] = pt;
                blade++; written++;
            }
            b.tCount[ti] = written;
            ti++;
        }

        // Trim to the actual counts so the upload buffer is exact (no trailing zeros).
        Built out = (ti == keptCells && blade == maxBlades) ? b : trim(b, ti, blade, signature);
        // Pre-roll each tuft's wind direction and tip push.
        float[] flowScratch = new float[3], windOut = new float[8];
        // The scratch arrays are shared across tufts; windOut must hold the 8 values refreshTuft
        // reads.
        for (int i = 0; i < out.totalTufts; i++) refreshTuft(out, i, t, rain, flowScratch, windOut);
        return out;
    }

    /** Copy the first {@code tufts}/{@code blades} slots out of over-allocated builder arrays. */
    private static Built trim(Built b, int tufts, int blades, long signature) {
        Built o = new Built(tufts, blades, signature);
        System.arraycopy(b.tx, 0, o.tx, 0, tufts);        System.arraycopy(b.tz, 0, o.tz, 0, tufts);
        System.arraycopy(b.ty, 0, o.ty, 0, tufts);        System.arraycopy(b.tLight, 0, o.tLight, 0, tufts);
        System.arraycopy(b.tStart, 0, o.tStart, 0, tufts); System.arraycopy(b.tCount, 0, o.tCount, 0, tufts);
        System.arraycopy(b.tPhi, 0, o.tPhi, 0, tufts);    System.arraycopy(b.tClimb, 0, o.tClimb, 0, tufts);
        System.arraycopy(b.tExist, 0, o.tExist, 0, tufts);
        System.arraycopy(b.bx, 0, o.bx, 0, blades);       System.arraycopy(b.by, 0, o.by, 0, blades);
        System.arraycopy(b.bz, 0, o.bz, 0, blades);        System.arraycopy(b.lenBase, 0, o.lenBase, 0, blades);
        System.arraycopy(b.basePix, 0, o.basePix, 0, blades);
        System.arraycopy(b.colorBase, 0, o.colorBase, 0, blades); System.arraycopy(b.colorTip, 0, o.colorTip, 0, blades);
        return o;
    }

    /** Recompute one tuft's wind direction and tip push. */
    public static void refreshTuft(Built b, int ti, float t, float rain,
                                    float[] flowScratch, float[] windOut) {
        // This is the same block centre as the blade bases, so the sway matches where the blades
        // stand.
        float bx = b.tx[ti] + 0.5f, bz = b.tz[ti] + 0.5f;
        GrassSway.computeColumnInto(bx, bz, t, rain, flowScratch, windOut);
        b.tDirX[ti] = windOut[GrassSway.W_DIRX];
        b.tDirZ[ti] = windOut[GrassSway.W_DIRZ];
        b.tPush[ti] = GrassSway.tipPushFrom(windOut[GrassSway.W_LEAN], windOut[GrassSway.W_WHIP],
                windOut[GrassSway.W_ABSDG], windOut[GrassSway.W_GUST], windOut[GrassSway.W_PHASE],
                windOut[GrassSway.W_FREQ], t, b.tPhi[ti], b.tClimb[ti]) / GrassConfig.stiffness;
    }
}
