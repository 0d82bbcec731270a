package com.garmera.grass;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Per-blade cache for the strand renderer: expands the grass columns into blade records on a
 * single background worker, off the render thread.
 *
 * <p>Each column bakes {@code colCount} blade records into shared struct-of-array arrays. Every
 * blade-owning setting is folded into {@link #currentSignature()}, so a record is rebuilt whenever
 * one of them changes. The wind ({@code t}, {@code rain}) is not part of the signature; the
 * per-column wind state and per-blade push are filled by {@link #refreshColumn}, which the build
 * runs once for every column and which can be called again without a rebuild.
 */
public final class GrassBladeCache {

    /** Upper clamp for the number of slots per column. */
    public static final int MAX_SLOTS_PER_COLUMN = 1024;

    /**
     * Blade budget for one record. The per-column slot count is scaled down to fit this budget
     * (see {@link #effectiveSlots}), and the expansion stops once it is used up.
     */
    public static final int MAX_CACHED_BLADES = 2_100_000;

    /** Minimum time between the starts of two rebuilds. */
    private static final long REBUILD_COOLDOWN_MS = 100;

    private GrassBladeCache() {
    }

    /**
     * One cached set of blade records: parallel arrays, one slot per blade, grouped by column.
     * {@code colStart[i]..colStart[i]+colCount[i]} spans column {@code i}'s blades (slot order).
     */
    public static final class Built {
        public final int[] colX;
        public final int[] colZ;
        public final int[] colY;
        public final int[] colLight;
        /** Solid-neighbour bitmask of each column (see {@link GrassColumns.Column#aoMask}). */
        public final int[] colAoMask;
        public final int[] colStart;
        public final int[] colCount;
        public final float[] colSpread;
        /** Per-column crossing direction, filled by {@link #refreshColumn}. */
        public final float[] cwDirX;
        public final float[] cwDirZ;
        /** Per-blade tip push, filled by {@link #refreshColumn}. */
        public final float[] push;
        /**
         * Per-blade SoA: root position, length, layout seed/gate, cached lean, base nudge, sway
         * phase, and the two bake-time texel colours.
         */
        public final float[] bx, by, bz;
        public final float[] lenBase;
        public final int[] lenPx;
        public final float[] varSeed;
        public final float[] exist;
        public final float[] lean;
        public final float[] basePix;
        public final float[] phi;
        public final int[] colorBase;
        public final int[] colorTip;
        public final int totalBlades;
        /** {@link #currentSignature()} this record was built from, for the cache-hit check. */
        public final long signature;

        /**
         * Arrays start zeroed. cwDirX, cwDirZ and push stay zero until refreshColumn runs for the
         * column.
         */
        Built(int cols, int blades, long signature) {
            colX = new int[cols]; colZ = new int[cols]; colY = new int[cols];
            colLight = new int[cols]; colAoMask = new int[cols]; colStart = new int[cols]; colCount = new int[cols];
            colSpread = new float[cols];
            cwDirX = new float[cols]; cwDirZ = new float[cols];
            bx = new float[blades]; by = new float[blades]; bz = new float[blades];
            lenBase = new float[blades]; lenPx = new int[blades]; varSeed = new float[blades];
            exist = new float[blades]; lean = new float[blades]; basePix = new float[blades];
            phi = new float[blades]; colorBase = new int[blades]; colorTip = new int[blades];
            push = new float[blades];
            totalBlades = blades; this.signature = signature;
        }

        /** Number of columns in this record. */
        public int columnCount() { return colX.length; }
    }

    /**
     * Placeholder before the first build. maintain compares its signature like any other, so the
     * first call rebuilds unless the current signature is exactly Long.MIN_VALUE.
     */
    private static final Built EMPTY = new Built(0, 0, Long.MIN_VALUE);

    /**
     * The worker replaces this whole and the render reads it without a lock. A reader sees either
     * the old record or the new one, and the new one is published only after it is filled.
     */
    private static volatile Built live = EMPTY;

    /**
     * Set by the compareAndSet in maintain and cleared only in the worker's finally block, so at
     * most one build is queued or running.
     */
    private static final AtomicBoolean BUILDING = new AtomicBoolean(false);

    /**
     * Stamped when a build is submitted, so the cooldown spaces build starts, not build finishes.
     */
    private static volatile long lastBuildMs = 0;

    private static volatile double lastBuildDurMs = 0;

    /** Single shared daemon worker for rebuilds. */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "plundergrass-blades");
        t.setDaemon(true);
        return t;
    });

    /** Freshest finished blade set. Reference-atomic; the render reads it directly. */
    public static Built live() {
        return live;
    }

    /** Wall time of the last completed background rebuild, ms (diagnostics). */
    public static double lastBuildDurationMs() {
        return lastBuildDurMs;
    }

    /**
     * The cache-relevant state folded into one value: the columns generation, the slot count from
     * density, each of the sliders that reshape or recolour blades, and the palette identity and
     * resolution.
     */
    public static long currentSignature() {
        long sig = GrassStrands.columnsGeneration();
        // Uses the slot count, not raw density: densities 2.1 and 2.9 both give 3 slots and the
        // same signature. The sliders are clamped as build clamps them, so out-of-range values
        // match their clamped equivalents.
        sig = sig * 31 + slotsFor(GrassConfig.density);
        sig = sig * 31 + Float.floatToIntBits(clamp(GrassConfig.angularity, 0f, 1f));
        sig = sig * 31 + Float.floatToIntBits(clamp(GrassConfig.clumping, 0f, 1f));
        sig = sig * 31 + Float.floatToIntBits(clamp(GrassConfig.brightness, 0.5f, 1.5f));
        sig = sig * 31 + Float.floatToIntBits(clamp(GrassConfig.saturation, 0f, 1.5f));
        sig = sig * 31 + Float.floatToIntBits(clamp(GrassConfig.baseShade, 0f, 1f));
        sig = sig * 31 + Float.floatToIntBits(clamp(GrassConfig.tipLight, 0f, 1f));
        sig = sig * 31 + Float.floatToIntBits(clamp(GrassConfig.colorGrain, 0f, 1f));
        // Palette object identity: a new palette instance changes the signature even if its
        // contents are the same.
        sig = sig * 31 + System.identityHashCode(GrassPalette.palette());
        sig = sig * 31 + GrassPalette.packRes();
        return sig;
    }

    /**
     * Slot count for a density value: density clamped to {@code [0, 1000]}, rounded up, and capped
     * at {@link #MAX_SLOTS_PER_COLUMN}.
     */
    public static int slotsFor(float density) {
        // Density 0.05 gives 1 slot and 0 gives 0, after which build returns an empty record. NaN
        // also gives 0, since the int cast of NaN is 0.
        int slots = (int) Math.ceil(Math.max(0, Math.min(1000f, density)));
        return Math.min(slots, MAX_SLOTS_PER_COLUMN);
    }

    /**
     * Extra blade room reserved per slot at full clumping, since clumped slots expand into tufts
     * of 2 to 4 blades, 3 on average.
     */
    private static final float CLUMP_BOOST = 2.0f;

    /**
     * Clamp the per-column slot count so that {@code cols * slots}, scaled by the clumping
     * reserve, stays within {@link #MAX_CACHED_BLADES}. At least one slot per column is kept.
     */
    static int effectiveSlots(int rawSlots, int cols, float clumping) {
        if (cols <= 0 || rawSlots <= 0) return 0;
        // Example: clumping 1 gives a factor of 3 and room for 700,000 blades, which allows 70
        // slots each across 10,000 columns. Clumping 0 allows 210.
        float tuftFactor = 1 + clamp(clumping, 0f, 1f) * CLUMP_BOOST;
        long roomBlades = (long) (MAX_CACHED_BLADES / tuftFactor);
        // Never below 1. With more columns than room, the total can therefore exceed the budget,
        // and the pre-count in build cuts it back.
        int maxSlots = (int) Math.max(1, roomBlades / cols);
        return Math.min(rawSlots, maxSlots);
    }

    /**
     * Kick off a background rebuild when the live record is stale. Throttled by
     * {@link #REBUILD_COOLDOWN_MS}, and at most one rebuild runs at a time.
     */
    public static void maintain(float t, float rain) {
        long want = currentSignature();
        // The signature check comes first, so an up-to-date record costs no clock read and no
        // flag.
        if (live.signature == want) return;
        long now = System.currentTimeMillis();
        // The cooldown is tested before the compareAndSet, so the flag is taken only when a build
        // will be submitted. Once taken, only the worker clears it.
        if (now - lastBuildMs < REBUILD_COOLDOWN_MS || !BUILDING.compareAndSet(false, true)) return;
        lastBuildMs = now;
        // Read on the calling thread. GrassColumns publishes a new array on each change instead of
        // mutating the old one.
        GrassColumns.Column[] cols = GrassStrands.columns().snapshot();
        WORKER.submit(() -> {
            try {
                long t0 = System.nanoTime();
                // The signature was taken on the calling thread, but build reads GrassConfig again
                // on the worker. If a setting changes in between, the record carries the older
                // signature and the next maintain rebuilds.
                Built b = build(cols, want, t, rain);
                lastBuildDurMs = (System.nanoTime() - t0) / 1_000_000.0;
                // Published only after a successful build. The duration covers the build alone.
                live = b;
            } catch (Throwable e) {
                // A failed build keeps the previous set live.
            } finally {
                // Cleared even when the build throws; otherwise no later rebuild could start.
                BUILDING.set(false);
            }
        });
    }

    /**
     * Build a blade set from a columns snapshot: expand each column's slots into blades and fill
     * the per-blade arrays, then seed the per-column wind state via {@link #refreshColumn}.
     */
    static Built build(GrassColumns.Column[] cols, long signature, float t, float rain) {
        final int packRes = GrassPalette.packRes();
        final int rawSlots = slotsFor(GrassConfig.density);
        // The empty record still carries the signature, so maintain treats it as current instead
        // of rebuilding on every call.
        if (rawSlots == 0 || cols.length == 0) return new Built(0, 0, signature);
        // Colour-relevant settings read ONCE per build.
        final float angularity = clamp(GrassConfig.angularity, 0f, 1f);
        final float clumping = clamp(GrassConfig.clumping, 0f, 1f);
        final float brightness = clamp(GrassConfig.brightness, 0.5f, 1.5f);
        final float saturation = clamp(GrassConfig.saturation, 0f, 1.5f);
        final float baseShade = clamp(GrassConfig.baseShade, 0f, 1f);
        final float tipLight = clamp(GrassConfig.tipLight, 0f, 1f);
        final float colorGrain = clamp(GrassConfig.colorGrain, 0f, 1f);
        // The neutral values are brightness 1, saturation 1, baseShade 0 and tipLight 0. Any other
        // clamped value turns the colour fold on.
        final boolean colorAdjust = brightness != 1 || saturation != 1 || baseShade != 0 || tipLight != 0;
        // Clamp the slot count to the blade budget first.
        final int slots = effectiveSlots(rawSlots, cols.length, clumping);
        if (slots <= 0) return new Built(0, 0, signature);
        // Pre-count the blades of each column so the arrays can be sized exactly; the last column
        // is cut to whatever budget remains.
        int[] perColBlades = new int[cols.length];
        int total = 0;
        int usedCols = 0;
        // Stops once the budget is reached. usedCols counts the columns visited, so later columns
        // are left out of the record. Every used column gets at least one blade, because each slot
        // yields one or more and the remaining budget is positive.
        for (int oi = 0; oi < cols.length && total < MAX_CACHED_BLADES; oi++) {
            GrassColumns.Column c = cols[oi];
            int n = 0;
            // The fill loop calls bladesForSlot again with the same arguments and relies on
            // getting the same counts.
            for (int i = 0; i < slots; i++) n += bladesForSlot(c.x, c.z, i, clumping);
            n = Math.min(n, MAX_CACHED_BLADES - total);
            perColBlades[oi] = n;
            total += n;
            usedCols++;
        }
        // Sized to the exact total. The fill never writes past it, because each column stops at
        // its pre-counted budget.
        Built b = new Built(usedCols, total, signature);
        int blade = 0;
        for (int oi = 0; oi < usedCols; oi++) {
            GrassColumns.Column c = cols[oi];
            b.colX[oi] = c.x; b.colZ[oi] = c.z; b.colY[oi] = c.y;
            b.colLight[oi] = c.light; b.colAoMask[oi] = c.aoMask; b.colSpread[oi] = c.spread;
            // Running offset: columns occupy consecutive blade ranges in snapshot order.
            b.colStart[oi] = blade;
            int written = 0;
            final int budget = perColBlades[oi];
            // Column grass-block tint, the base every blade channel tints from.
            final int tR = (c.tint >> 16) & 0xff, tG = (c.tint >> 8) & 0xff, tB = c.tint & 0xff;
            for (int i = 0; i < slots && written < budget; i++) {
                // Per-slot hashes, computed ONCE (the blade fan-out below offsets from them).
                final float hA = GrassSway.hash01(c.x + i * 37.19f, c.z - i * 21.73f);
                final float hB = GrassSway.hash01(c.x + 11.3f + i * 5.7f, c.z + 17.9f + i * 9.1f);
                final float hC = GrassSway.hash01(c.x - 7.7f + i * 3.3f, c.z + 4.1f + i * 6.9f);
                final float hD = GrassSway.hash01(c.x + 23.1f + i * 13.7f, c.z - 9.4f + i * 2.6f);
                final float hE = GrassSway.hash01(c.x - 15.9f + i * 8.9f, c.z - 3.2f + i * 12.3f);
                final float hV = GrassSway.hash01(c.x + 31.7f + i * 7.3f, c.z + 27.3f + i * 11.7f);
                // Blade root, snapped to the centre of a texel cell on the block top.
                final float baseX = c.x + (((int) (hB * packRes) + 0.5f) / packRes);
                final float baseZ = c.z + (((int) (hC * packRes) + 0.5f) / packRes);
                final int slotLenPx = GrassPalette.pickLenPx(hD);
                // Length in blocks: 8 px at packRes 16 is 0.5.
                final float lenBaseSlot = (float) slotLenPx / packRes;
                // Per-slot lean, shared by the tuft (fanned blades offset from it).
                float lean = 0f;
                if (angularity > 0f) {
                    float hL = GrassSway.hash01(c.x - 27.7f + i * 15.1f, c.z + 33.9f + i * 4.7f);
                    float hS = GrassSway.hash01(c.x + 41.3f + i * 6.1f, c.z - 19.1f + i * 8.3f);
                    // Squaring hL keeps most leans small: hL 0.5 gives a quarter of the
                    // angularity. hS picks the side.
                    lean = angularity * hL * hL * (hS < 0.5f ? -1f : 1f);
                }
                // Two bake-time texel colours, tinted, colour-adjusted and AO-darkened below.
                int pb = GrassPalette.tintTexel(GrassPalette.pickBaseTexel(hA),  tR, tG, tB);
                int pt = GrassPalette.tintTexel(GrassPalette.pickTipTexel(hA),  tR, tG, tB);
                // baseShade darkens the root colour, tipLight brightens the tip colour; with all
                // adjustments at their neutral values the folds are skipped (colorAdjust false).
                if (colorAdjust) {
                    // The base gets -baseShade and the tip gets +tipLight through the same
                    // parameter. Saturation and brightness apply to both.
                    pb = GrassStrandRenderer.adjusted(pb >> 16 & 0xff, pb >> 8 & 0xff, pb & 0xff,
                            -baseShade, saturation, brightness);
                    pt = GrassStrandRenderer.adjusted(pt >> 16 & 0xff, pt >> 8 & 0xff, pt & 0xff,
                            tipLight, saturation, brightness);
                }
                // colorGrain: one per-slot grain value applied to both colours.
                if (colorGrain > 0f) {
                    float hG = GrassSway.hash01(c.x + 71.3f + i * 4.9f, c.z - 53.7f + i * 10.3f);
                    pb = GrassStrandRenderer.grained(pb, hG, colorGrain);
                    pt = GrassStrandRenderer.grained(pt, hG, colorGrain);
                }
                // Baked AO: darken both colours by the solid neighbours of this column, weighted
                // by the root position on the block top.
                if (c.aoMask != 0) {
                    final float fx = baseX - c.x, fz = baseZ - c.z;
                    pb = GrassStrandRenderer.aoDarken(pb, fx, fz, c.aoMask);
                    pt = GrassStrandRenderer.aoDarken(pt, fx, fz, c.aoMask);
                }
                final int blades = bladesForSlot(c.x, c.z, i, clumping);
                // The budget check can cut a tuft short in the last used column.
                for (int bl = 0; bl < blades && written < budget; bl++, written++) {
                    // Blade 0 IS the slot; further blades fan from it deterministically by slot and
                    // blade, with a root pixel offset and varied length and lean.
                    float bladeLenBase = lenBaseSlot;
                    float bladeLean = lean;
                    float bPix = 0f;
                    if (bl > 0) {
                        float hBl = GrassSway.hash01(c.x + 61.7f + bl * 17.3f + i * 5.3f, c.z - 37.3f + bl * 13.1f + i * 7.9f);
                        // Root pixel offsets: blade 1 at -1, blade 2 at +1, blade 3 at -2 or +2.
                        bPix = (bl == 1) ? -1f : (bl == 2) ? 1f : (hBl < 0.5f ? -2f : 2f);
                        // Fanned lengths span 0.70 to 1.25 times the slot length.
                        bladeLenBase = lenBaseSlot * (0.70f + hBl * 0.55f);
                        // Tilt each fanned blade its own way off the shared lean so a tuft opens outward.
                        bladeLean = clamp(lean + (hBl - 0.5f) * 0.35f, -1f, 1f);
                    }
                    b.bx[blade] = baseX;
                    b.by[blade] = c.y + 1;
                    b.bz[blade] = baseZ;
                    b.lenBase[blade] = bladeLenBase;
                    // lenPx keeps the slot's pixel length for every blade, while lenBase carries
                    // each blade's scaled length.
                    b.lenPx[blade] = slotLenPx;
                    // Rescales hV so that 0 becomes -1 and 1 stays 1.
                    b.varSeed[blade] = hV * 2f - 1f;
                    b.exist[blade] = hA;
                    b.lean[blade] = bladeLean;
                    b.basePix[blade] = bPix;
                    // 6.2832 is about 2π, so the phase spans one full cycle.
                    b.phi[blade] = hE * 6.2832f;
                    b.colorBase[blade] = pb;
                    b.colorTip[blade] = pt;
                    blade++;
                }
            }
            // Number of blades actually written for this column.
            b.colCount[oi] = written;
        }
        // Seed the per-column wind state and per-blade push with the wind captured for this build.
        float[] flowScratch = new float[3]; float[] windOut = new float[8];
        for (int oi = 0; oi < usedCols; oi++) {
            // Uses the t and rain captured when the build was requested. push stays at that moment
            // until refreshColumn is called again.
            refreshColumn(b, oi, t, rain, flowScratch, windOut);
        }
        return b;
    }

    /**
     * Recompute column {@code oi}'s wind state at time {@code t} and {@code rain}: the crossing
     * direction of the column and the tip push of each of its blades, from the column's wind
     * sample, the blade's sway phase and the column height.
     */
    public static void refreshColumn(Built b, int oi, float t, float rain, float[] flowScratch, float[] windOut) {
        // Samples the wind at the column centre.
        float bx = b.colX[oi] + 0.5f;
        float bz = b.colZ[oi] + 0.5f;
        GrassSway.computeColumnInto(bx, bz, t, rain, flowScratch, windOut);
        b.cwDirX[oi] = windOut[GrassSway.W_DIRX];
        b.cwDirZ[oi] = windOut[GrassSway.W_DIRZ];
        // Column height term for the push: y 64 gives 65 × 2.2 = 143.
        float climb = (b.colY[oi] + 1) * 2.2f;
        int start = b.colStart[oi];
        int end = start + b.colCount[oi];
        // Touches only this column's contiguous blade range.
        for (int j = start; j < end; j++) {
            b.push[j] = GrassSway.tipPushFrom(windOut[GrassSway.W_LEAN], windOut[GrassSway.W_WHIP],
                    windOut[GrassSway.W_ABSDG], windOut[GrassSway.W_GUST], windOut[GrassSway.W_PHASE],
                    windOut[GrassSway.W_FREQ], t, b.phi[j], climb) / GrassConfig.stiffness;
        }
    }

    /**
     * Blade count for slot {@code i}. Deterministic (hash + the passed clumping), so the build
     * pre-count and the fill-in always agree. clumping 0 gives exactly one blade; otherwise a
     * hashed fraction of the slots, growing with clumping, becomes 2-4 blade tufts.
     */
    private static int bladesForSlot(int x, int z, int i, float clumping) {
        if (clumping <= 0f) return 1;
        float hT = GrassSway.hash01(x + 51.9f + i * 9.7f, z + 45.1f + i * 3.9f);
        // Tufts have 2 to 4 blades. For example, hT 0.3 gives (int) 299.1 = 299, and 299 % 3 = 2,
        // so 4 blades.
        return hT < clumping ? 2 + ((int) (hT * 997f)) % 3 : 1;
    }

    private static float clamp(float v, float lo, float hi) {
        // A NaN passes through unchanged, since both comparisons are false.
        return v < lo ? lo : v > hi ? hi : v;
    }
}
