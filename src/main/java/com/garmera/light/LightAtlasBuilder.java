package com.garmera.light;

import java.util.Arrays;

/** Builds the per-frame voxel occupancy slab and ground-cell atlas on the CPU. Pass 1 rasterises section occupancy into the slab and collects the in-region light sources; pass 2 picks, per 3-block ground cell, the dominant source scored by distance falloff times an occlusion weight ray-marched through the slab, with hysteresis against last frame's choice. */
public final class LightAtlasBuilder {

    // Occlusion weights for a heavily occluded and a grazed path between a source and a cell.
    private static final double OCCLUDED_WEIGHT = 0.02;
    private static final double GRAZED_WEIGHT = 0.35;
    // Drop a ground cell's dominant source if even its best contribution is negligible, and require this much extra to evict last frame's source (smoothing boundary thrash).
    private static final double MIN_SCORE = 0.004;
    private static final double HYSTERESIS = 1.10;

    private final byte[] vox = new byte[LightAtlas.VOX_BYTES];     // occupancy 0..255 per block, reused as the occlusion map
    private final byte[] cell = new byte[LightAtlas.CELL_BYTES];   // RGBA8 ground-cell texture data
    /** Each ground cell's winning source from the previous frame, keyed by world position: {@code x<<38 | z<<12 | (y & 0xFFF)}. {@code Long.MIN_VALUE} = none. Held across {@link #build} calls so it stays meaningful as the camera translates. */
    private final long[] prevDominant = new long[LightAtlas.CELLS * LightAtlas.CELLS * LightAtlas.CELLS];
    /**
     * Base y of the frame that prevDominant belongs to; cell y indices are relative to it.
     */
    private int prevBaseY = Integer.MIN_VALUE;

    // Reused source list.
    private int[] srcX = new int[64], srcY = new int[64], srcZ = new int[64];
    private int[] srcLum = new int[64];
    private int srcCount;

    /** Source count of the last build, capped at maxSources. */
    private int lastSourceCount;
    private double lastBuildMs;

    public LightAtlasBuilder() {
        // Every cell starts with no previous source.
        Arrays.fill(prevDominant, Long.MIN_VALUE);
    }

    public byte[] voxBuffer()  { return vox; }
    public byte[] cellBuffer() { return cell; }
    public int lastSourceCount() { return lastSourceCount; }
    public double lastBuildMs() { return lastBuildMs; }

    /** Rebuild the atlas for this frame: the voxel occupancy slab and source list first, then the coarse ground-cell grid. */
    public void build(LightSectionStore store, int camX, int camZ, int voxBaseY, int maxSources) {
        long t0 = System.nanoTime();
        if (voxBaseY != prevBaseY) { Arrays.fill(prevDominant, Long.MIN_VALUE); prevBaseY = voxBaseY; } // frame y jumped -> cell index irrelevant
        // Cleared every frame, because only occupied voxels are written below and cells without a
        // source must read as zero (alpha 0).
        Arrays.fill(vox, (byte) 0);
        Arrays.fill(cell, (byte) 0);
        srcCount = 0;

        // The region spans camX - 48 .. camX + 47, exactly 96 blocks, so the x/z wrap in voxIndex
        // never maps two region blocks to one byte.
        final int x0 = camX - LightAtlas.REGION / 2;
        final int z0 = camZ - LightAtlas.REGION / 2;
        final int x1 = x0 + LightAtlas.REGION - 1;
        final int z1 = z0 + LightAtlas.REGION - 1;
        final int yVox0 = voxBaseY;
        final int yVox1 = voxBaseY + LightAtlas.VOX_SLICES - 1;
        final int yCell1 = voxBaseY + LightAtlas.CELL_SPAN_Y - 1;
        // The 32 ring cells start at the cell holding x0 (z0), as cellWorldCentreX/Z rebuild them.
        final int cellX0 = Math.floorDiv(x0, 3), cellZ0 = Math.floorDiv(z0, 3);

        // Pass 1: per intersecting section, rasterise its occupancy into the slab + collect its sources.
        final int sx0 = Math.floorDiv(x0, 16), sx1 = Math.floorDiv(x1, 16);
        final int sz0 = Math.floorDiv(z0, 16), sz1 = Math.floorDiv(z1, 16);
        // Sections are visited up to the 96-block cell band, not just the 64-block voxel band, so
        // sources above the voxels are still collected. For those sections the raster range below
        // is empty.
        final int sy0 = Math.floorDiv(yVox0, 16), sy1 = Math.floorDiv(yCell1, 16);
        for (int sy = sy0; sy <= sy1; sy++) {
            int baseWy = sy << 4;
            for (int sz = sz0; sz <= sz1; sz++) {
                int baseWz = sz << 4;
                for (int sx = sx0; sx <= sx1; sx++) {
                    LightSectionSnapshot snap = store.get(sx, sy, sz);
                    if (snap == null || snap.isEmpty()) continue;
                    int baseWx = sx << 4;

                    // Raster this section's part of the voxel grid into the slab.
                    int ly0 = Math.max(yVox0 - baseWy, 0), ly1 = Math.min(yVox1 - baseWy, 15);
                    int lx0 = Math.max(x0 - baseWx, 0),   lx1 = Math.min(x1 - baseWx, 15);
                    int lz0 = Math.max(z0 - baseWz, 0),   lz1 = Math.min(z1 - baseWz, 15);
                    if (ly0 <= ly1 && lx0 <= lx1 && lz0 <= lz1) {
                        for (int ly = ly0; ly <= ly1; ly++) {
                            int slice = baseWy + ly - voxBaseY; // y slice index for the voxel occupancy grid.
                            for (int lz = lz0; lz <= lz1; lz++) {
                                for (int lx = lx0; lx <= lx1; lx++) {
                                    int occ = snap.occupancyAt(lx, ly, lz);
                                    if (occ != 0) vox[LightAtlas.voxIndex(baseWx + lx, baseWz + lz, slice)] = (byte) occ;
                                }
                            }
                        }
                    }

                    // Collect this section's in-region sources (capped).
                    for (short packed : snap.sources()) {
                        // Local index bits: x in 0..3, z in 4..7, y in 8..11.
                        int li = LightSectionSnapshot.sourceLocalIndex(packed);
                        int wy = baseWy + ((li >> 8) & 15);
                        if (wy < yVox0 || wy > yCell1) continue;
                        int wx = baseWx + (li & 15), wz = baseWz + ((li >> 4) & 15);
                        if (wx < x0 || wx > x1 || wz < z0 || wz > z1) continue;
                        // Past the cap the loop keeps running but drops sources. Which sources
                        // survive depends on visit order: y, then z, then x section.
                        if (srcCount >= maxSources) continue; 
                        if (srcCount == srcX.length) {
                            // All four arrays grow together so that one index addresses one
                            // source.
                            srcX = grow(srcX); srcY = grow(srcY); srcZ = grow(srcZ); srcLum = grow(srcLum);
                        }
                        srcX[srcCount] = wx;
                        srcY[srcCount] = wy; 
                        srcZ[srcCount] = wz;
                        srcLum[srcCount] = LightSectionSnapshot.sourceLuminance(packed);
                        srcCount++;
                    }
                }
            }
        }
        lastSourceCount = srcCount;

        // Pass 2: for every ground cell in reach of a source, keep the best-scoring source.
        final double[] bestScore = new double[LightAtlas.CELLS * LightAtlas.CELLS * LightAtlas.CELLS];
        final int[] bestSrc = new int[bestScore.length];
        Arrays.fill(bestSrc, -1);
        for (int s = 0; s < srcCount; s++) {
            double lx = srcX[s] + 0.5, ly = srcY[s] + 0.5, lz = srcZ[s] + 0.5;
            int lum = srcLum[s];
            // Candidate cells in world cell coordinates (floor of block / 3), with y relative to
            // voxBaseY. E.g. lx = 10.5 gives floor(-5.5 / 3) = -2 to floor(26.5 / 3) = 8.
            int cxA = (int) Math.floor((lx - LightAtlas.SOURCE_REACH) / 3);
            int cxB = (int) Math.floor((lx + LightAtlas.SOURCE_REACH) / 3);
            int czA = (int) Math.floor((lz - LightAtlas.SOURCE_REACH) / 3);
            int czB = (int) Math.floor((lz + LightAtlas.SOURCE_REACH) / 3);
            int cyA = (int) Math.floor((ly - LightAtlas.SOURCE_REACH - voxBaseY) / 3);
            int cyB = (int) Math.floor((ly + LightAtlas.SOURCE_REACH - voxBaseY) / 3);
            for (int cy = Math.max(cyA, 0); cy <= Math.min(cyB, LightAtlas.CELL_SPAN_Y / 3 - 1); cy++) {
                double ccy = cy * 3 + voxBaseY + 1.5;
                // Reach is tested per axis, so the lit volume is a cube, not a sphere.
                if (Math.abs(ccy - ly) > LightAtlas.SOURCE_REACH) continue;
                for (int cwz = czA; cwz <= czB; cwz++) {
                    double ccz = cwz * 3 + 1.5;
                    if (Math.abs(ccz - lz) > LightAtlas.SOURCE_REACH) continue;
                    // Same ring index as LightAtlas.cellXZ, since 96 = 3 * 32.
                    int cz = Math.floorMod(cwz, LightAtlas.CELLS);
                    for (int cwx = cxA; cwx <= cxB; cwx++) {
                        double ccx = cwx * 3 + 1.5;
                        if (Math.abs(ccx - lx) > LightAtlas.SOURCE_REACH) continue;
                        // Outside the 32 ring cells: a partial cell past the far edge would share its
                        // ring slot with the partial cell at the near edge.
                        if (cwx < cellX0 || cwx > cellX0 + 31 || cwz < cellZ0 || cwz > cellZ0 + 31) continue;
                        int cx = Math.floorMod(cwx, LightAtlas.CELLS);
                        int idx = cx + (cz << 5) + (cy << 10);
                        double dx = ccx - lx, dy = ccy - ly, dz = ccz - lz;
                        // Inverse-square falloff with +1 in the denominator: lum 15 at squared
                        // distance 9 scores 1.5. Within the per-axis reach the squared distance is
                        // at most 768, so lum 1 scores at least about 0.0013, below MIN_SCORE.
                        double raw = lum / (1.0 + dx * dx + dy * dy + dz * dz);
                        // The occlusion weight is at most 1, so a raw score that cannot beat the
                        // current best cannot win after weighting either.
                        if (raw <= bestScore[idx] || raw < MIN_SCORE) continue; 
                        // Only ray-march the occlusion when the unoccluded score could still win.
                        double score = raw * occlusionWeight(lx, ly, lz, ccx, ccy, ccz, voxBaseY);
                        if (score > bestScore[idx] && score >= MIN_SCORE) { bestScore[idx] = score; bestSrc[idx] = s; }
                    }
                }
            }
        }

        // Walks every cell, not just the scored ones, so a cell with no candidate can still keep
        // last frame's source.
        for (int cy = 0; cy < LightAtlas.CELL_SPAN_Y / 3; cy++) {
            double ccy = cy * 3 + voxBaseY + 1.5;
            for (int cz = 0; cz < LightAtlas.CELLS; cz++) {
                for (int cx = 0; cx < LightAtlas.CELLS; cx++) {
                    int idx = cx + (cz << 5) + (cy << 10);
                    int s = bestSrc[idx];

                    // Hysteresis: keep last frame's source unless this frame's best clearly beats it, so two similarly-lit sources don't flip-flop and shimmer. The previous source is re-scored at this frame's cell position.
                    long prev = prevDominant[idx];
                    if (prev != Long.MIN_VALUE) {
                        int p = findSource(prev);
                        // p < 0 means last frame's source was not collected this frame.
                        if (p >= 0 && p != s) {
                            // The ring index loses the world position, so the centre is rebuilt
                            // from the camera.
                            double ccx = cellWorldCentreX(cx, camX), ccz = cellWorldCentreZ(cz, camZ);
                            double pdx = ccx - (srcX[p] + 0.5), pdy = ccy - (srcY[p] + 0.5), pdz = ccz - (srcZ[p] + 0.5);
                            if (Math.abs(pdx) <= LightAtlas.SOURCE_REACH && Math.abs(pdy) <= LightAtlas.SOURCE_REACH
                                    && Math.abs(pdz) <= LightAtlas.SOURCE_REACH) {
                                double pScore = srcLum[p] / (1.0 + pdx * pdx + pdy * pdy + pdz * pdz)
                                        * occlusionWeight(srcX[p] + 0.5, srcY[p] + 0.5, srcZ[p] + 0.5, ccx, ccy, ccz, voxBaseY);
                                // Keeps the old source unless the new best exceeds it by more than
                                // 10%: pScore 1.0 holds against 1.08 but loses to 1.12. With no
                                // new candidate bestScore is 0, so p stays if it meets MIN_SCORE.
                                if (pScore >= MIN_SCORE && bestScore[idx] <= pScore * HYSTERESIS) s = p;
                            }
                        }
                    }

                    if (s < 0) { prevDominant[idx] = Long.MIN_VALUE; continue; } // no source: the cell stays zeroed (alpha 0).
                    // Stored as a world position rather than an index, because source indices
                    // change every frame.
                    prevDominant[idx] = packPos(srcX[s], srcY[s], srcZ[s]);
                    double ccx = cellWorldCentreX(cx, camX), ccz = cellWorldCentreZ(cz, camZ);
                    int base = LightAtlas.cellIndex(cx, cz, cy);
                    // Offsets beyond -16..+15.875 saturate in encodeOffset.
                    cell[base]     = (byte) LightAtlas.encodeOffset(srcX[s] + 0.5 - ccx);
                    cell[base + 1] = (byte) LightAtlas.encodeOffset(srcY[s] + 0.5 - ccy);
                    cell[base + 2] = (byte) LightAtlas.encodeOffset(srcZ[s] + 0.5 - ccz);
                    // Any chosen source has lum of at least 1, so alpha is at least 17; only empty
                    // cells have alpha 0.
                    cell[base + 3] = (byte) LightAtlas.encodeIntensity(srcLum[s]);
                }
            }
        }

        lastBuildMs = (System.nanoTime() - t0) / 1e6;
    }

    /** World x of a ground cell's centre, rebased to the current camera origin (the 32-wide cell ring rebases as the camera crosses a 3-block boundary). */
    private static double cellWorldCentreX(int cx, int camX) {
        int x0 = camX - LightAtlas.REGION / 2;
        int firstCell = Math.floorDiv(x0, 3);
        // E.g. camX 100 gives x0 52 and firstCell 17. cx 17 maps to cell 17 (centre 52.5), and cx
        // 16 maps to cell 17 + 31 = 48 (centre 145.5).
        int rebased = firstCell + Math.floorMod(cx - Math.floorMod(firstCell, LightAtlas.CELLS), LightAtlas.CELLS);
        return rebased * 3 + 1.5;
    }

    private static double cellWorldCentreZ(int cz, int camZ) {
        int z0 = camZ - LightAtlas.REGION / 2;
        int firstCell = Math.floorDiv(z0, 3);
        int rebased = firstCell + Math.floorMod(cz - Math.floorMod(firstCell, LightAtlas.CELLS), LightAtlas.CELLS);
        return rebased * 3 + 1.5;
    }

    /** Occlusion weight along the straight segment from source to cell centre, summed from the occupancy grid, skipping the source's and the cell's own blocks. */
    private double occlusionWeight(double lx, double ly, double lz, double cx, double cy, double cz, int voxBaseY) {
        double dx = cx - lx, dy = cy - ly, dz = cz - lz;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // An adjacent source and cell count as unoccluded.
        if (dist < 1.5) return 1.0;
        int steps = (int) Math.ceil(dist);
        double occ = 0.0;
        int lbx = (int) Math.floor(lx), lby = (int) Math.floor(ly), lbz = (int) Math.floor(lz);
        int cbx = (int) Math.floor(cx), cby = (int) Math.floor(cy), cbz = (int) Math.floor(cz);
        // Samples at t = (i + 0.5) / steps for i = 1..steps-1, about one per block of distance.
        for (int i = 1; i < steps; i++) {
            double t = (i + 0.5) / steps;
            int bx = (int) Math.floor(lx + dx * t), by = (int) Math.floor(ly + dy * t), bz = (int) Math.floor(lz + dz * t);
            if ((bx == lbx && by == lby && bz == lbz) || (bx == cbx && by == cby && bz == cbz)) continue;
            int slice = by - voxBaseY;
            if (slice < 0 || slice >= LightAtlas.VOX_SLICES) continue; // voxel grid only covers the 64 slices from the frame base
            occ += (vox[LightAtlas.voxIndex(bx, bz, slice)] & 0xFF) / 255.0;
            // Sums occupancy fractions. A sum of 1.5 or more (e.g. two solid blocks) counts as
            // heavily occluded and stops early; 0.75 or more counts as grazed.
            if (occ >= 1.5) return OCCLUDED_WEIGHT;
        }
        return occ >= 0.75 ? GRAZED_WEIGHT : 1.0;
    }

    /** Index of the collected source with exactly this world position, or -1. Used by the hysteresis check to re-score last frame's source with this frame's coordinates and light level. */
    private int findSource(long packedPos) {
        int x = unpackX(packedPos), y = unpackY(packedPos), z = unpackZ(packedPos);
        // Linear scan, run at most once per cell that has a previous source.
        for (int i = 0; i < srcCount; i++) if (srcX[i] == x && srcY[i] == y && srcZ[i] == z) return i;
        return -1;
    }

    // Signed world position packed into one long: x and z take 26 bits and y takes 12, each sign-extended on unpack.
    private static long packPos(int x, int y, int z) {
        // Ranges are x and z -33,554,432..33,554,431 and y -2048..2047. Values outside these
        // ranges wrap.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * Shifting the field to the top and then arithmetic-shifting right sign-extends it, so x = -1
     * stored as 0x3FFFFFF comes back as -1.
     */
    private static int unpackX(long p) { return (int) ((p << 0) >> 38); }
    private static int unpackZ(long p) { return (int) ((p << 26) >> 38); }
    private static int unpackY(long p) { return (int) ((p << 52) >> 52); }

    private static int[] grow(int[] a) { int[] b = new int[a.length * 2]; System.arraycopy(a, 0, b, 0, a.length); return b; }
}
