package com.garmera.waves.classify;

import com.garmera.engine.util.Columns;
import com.garmera.engine.water.WaterClass;
import com.garmera.waves.PlunderWavesConfig;
import com.garmera.waves.api.PlunderWaterData;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.Arrays;

/**
 * Region-scale classification and shore-distance detection of water bodies. Operates on a
 * {@link Source} of {@link ChunkWaterSnapshot}s, so it needs no Level.
 *
 * <h2>Method</h2>
 * <ol>
 *   <li>Assemble a block-resolution water mask from the snapshots in the scan area. A cell whose
 *       chunk is <b>unloaded</b> is marked not-known.</li>
 *   <li>4-connected flood-fill the water mask into components.</li>
 *   <li>Measure each component: area, biome-vote fractions, bounding-box elongation, deep-ocean
 *       votes and maximum depth.</li>
 *   <li>Classify each component by its dominant biome first, then by area/shape.</li>
 *   <li>Multi-source BFS distance from the shore ring: water cells that touch a known land cell,
 *       up to the configured band; everything else is open water {@link PlunderWaterData#SHORE_OPEN}.</li>
 * </ol>
 */
public final class RegionScan {

    /** Access to snapshots, abstracted so the scan can run without a Level. */
    public interface Source {
        /** True if chunk (chunkX, chunkZ) is currently loaded. */
        boolean isLoaded(int chunkX, int chunkZ);

        /** Snapshot for a chunk, or {@code null} if none / no water. */
        ChunkWaterSnapshot snapshot(int chunkX, int chunkZ);
    }

    /**
     * These are the four direct neighbours only, so diagonally touching water is not connected.
     */
    private static final int[] DX = {1, -1, 0, 0};
    private static final int[] DZ = {0, 0, 1, -1};

    private final PlunderWavesConfig cfg;

    public RegionScan(PlunderWavesConfig cfg) {
        this.cfg = cfg;
    }

    /**
     * Scan the region centred on {@code (centerChunkX, centerChunkZ)} and return every water column
     * in it as {@link PlunderWaterData packed payloads} keyed by {@link Columns#key(int, int)}.
     */
    public Long2ByteOpenHashMap scan(Source source, int centerChunkX, int centerChunkZ) {
        int r = cfg.scanRadiusChunks;
        int cxMin = centerChunkX - r;
        int czMin = centerChunkZ - r;
        // For example r=2 gives side 5, w=80 and n=6400 cells. Memory grows with the square of the
        // radius.
        int side = 2 * r + 1;
        int w = side * 16;      // grid side in blocks
        int n = w * w;
        int minWorldX = cxMin * 16;
        int minWorldZ = czMin * 16;

        boolean[] water = new boolean[n];
        boolean[] known = new boolean[n];   // true once any LOADED chunk covers this column — a column in a
        //                                   // loaded chunk with no surface is genuinely DRY (a proper shore);
        //                                   // only an UNLOADED chunk is "unknown" (never a fabricated coast).
        byte[] biome = new byte[n];
        short[] depth = new short[n];
        boolean anyWater = false;

        for (int cz = czMin; cz < czMin + side; cz++) {
            for (int cx = cxMin; cx < cxMin + side; cx++) {
                // A loaded chunk with no snapshot reads as known dry land. An unloaded chunk reads
                // as unknown.
                boolean loaded = source.isLoaded(cx, cz);
                ChunkWaterSnapshot snap = source.snapshot(cx, cz);
                int gxBase = cx * 16 - minWorldX;
                int gzBase = cz * 16 - minWorldZ;
                for (int lz = 0; lz < 16; lz++) {
                    int gi = (gzBase + lz) * w + gxBase;
                    for (int lx = 0; lx < 16; lx++, gi++) {
                        // known is set for every column, including columns with no water.
                        known[gi] = loaded;
                        if (snap != null && snap.isWater(lx, lz)) {
                            water[gi] = true;
                            depth[gi] = (short) snap.depthAt(lx, lz);
                            biome[gi] = (byte) snap.biomeFlagsAt(lx, lz);
                            anyWater = true;
                        }
                    }
                }
            }
        }

        // When nothing in the area is water, the result is returned empty.
        Long2ByteOpenHashMap out = WaterColumnCache.freshResult(anyWater ? 1024 : 0);
        if (!anyWater) {
            return out;
        }

        // 1. Flood-fill water into components.
        int[] label = new int[n];
        Arrays.fill(label, -1);
        IntArrayList compClassId = new IntArrayList(); // class per component
        IntArrayList stack = new IntArrayList();
        int comp = 0;

        // Components are numbered in grid order, and label values index compClassId.
        for (int start = 0; start < n; start++) {
            if (!water[start] || label[start] != -1) {
                continue;
            }
            long area = 0;
            int minGX = Integer.MAX_VALUE, maxGX = Integer.MIN_VALUE;
            int minGZ = Integer.MAX_VALUE, maxGZ = Integer.MIN_VALUE;
            int oceanCount = 0, deepCount = 0, riverCount = 0, maxDepth = 0;

            stack.clear();
            stack.add(start);
            // Labelling on push rather than pop keeps any cell from being pushed twice. The
            // explicit stack avoids recursion depth on large bodies.
            label[start] = comp;
            while (!stack.isEmpty()) {
                int gi = stack.removeInt(stack.size() - 1);
                int gx = gi % w;
                int gz = gi / w;
                area++;
                if (gx < minGX) minGX = gx;
                if (gx > maxGX) maxGX = gx;
                if (gz < minGZ) minGZ = gz;
                if (gz > maxGZ) maxGZ = gz;

                int bf = biome[gi];
                if ((bf & ChunkWaterSnapshot.BIOME_OCEAN) != 0) oceanCount++;
                if ((bf & ChunkWaterSnapshot.BIOME_DEEP_OCEAN) != 0) deepCount++;
                if ((bf & ChunkWaterSnapshot.BIOME_RIVER) != 0) riverCount++;
                if (depth[gi] > maxDepth) maxDepth = depth[gi];

                for (int d = 0; d < 4; d++) {
                    int nx = gx + DX[d];
                    int nz = gz + DZ[d];
                    // Bodies are cut at the grid edge, so area, bounding box and votes cover only
                    // the scanned part.
                    if (nx < 0 || nz < 0 || nx >= w || nz >= w) {
                        continue;
                    }
                    int ni = nz * w + nx;
                    if (water[ni] && label[ni] == -1) {
                        label[ni] = comp;
                        stack.add(ni);
                    }
                }
            }

            // 2. Measure + classify.
            int bboxW = maxGX - minGX + 1;
            int bboxH = maxGZ - minGZ + 1;
            // For example a 40x4 bounding box gives an elongation of 10.0.
            double elong = (double) Math.max(bboxW, bboxH) / Math.max(1, Math.min(bboxW, bboxH));
            double oceanFrac = area == 0 ? 0.0 : (double) oceanCount / area;
            double riverFrac = area == 0 ? 0.0 : (double) riverCount / area;
            // A body is deep if at least half its cells carry the deep-ocean flag, or any cell
            // reaches deepOceanDepth. Depth never exceeds depthProbe, so a threshold above that
            // can only be met through biome votes.
            boolean deepOcean = (area > 0 && deepCount >= area * 0.5) || maxDepth >= cfg.deepOceanDepth;

            WaterClass cls = classify(area, elong, oceanFrac, riverFrac, deepOcean);
            compClassId.add(cls.id);
            comp++;
        }

        // 3. Multi-source BFS shore-band distance from the shore ring (inward-only, known-land only).
        //    The distance is propagated up to shoreBandBlocks, capped at SHORE_OPEN (the largest
        //    encodable value); cells beyond it stay open water.
        final int INF = Integer.MAX_VALUE;
        // For example shoreBandBlocks 4 allows distances 0..4. Any larger setting is limited to 7.
        int cap = Math.min(cfg.shoreBandBlocks, PlunderWaterData.SHORE_OPEN); // encodable shore distance
        int[] dist = new int[n];
        Arrays.fill(dist, INF);
        IntArrayFIFOQueue q = new IntArrayFIFOQueue();
        // Seeds are water cells with a known dry neighbour, and they start at distance 0.
        // Neighbours outside the grid never seed.
        for (int gi = 0; gi < n; gi++) {
            if (!water[gi]) {
                continue;
            }
            int gx = gi % w;
            int gz = gi / w;
            boolean touchesLand = false;
            for (int d = 0; d < 4; d++) {
                int nx = gx + DX[d];
                int nz = gz + DZ[d];
                if (nx < 0 || nz < 0 || nx >= w || nz >= w) {
                    continue;
                }
                int ni = nz * w + nx;
                // Known LAND only — not unknown: a water↔unknown edge is an incomplete catchment, not a
                // real shoreline.
                if (known[ni] && !water[ni]) {
                    touchesLand = true;
                    break;
                }
            }
            if (touchesLand) {
                dist[gi] = 0;
                q.enqueue(gi);
            }
        }
        while (!q.isEmpty()) {
            int gi = q.dequeueInt();
            int nd = dist[gi] + 1;
            // Cells at the cap are not expanded, and unreached cells keep INF.
            if (nd > cap) {
                continue;
            }
            int gx = gi % w;
            int gz = gi / w;
            for (int d = 0; d < 4; d++) {
                int nx = gx + DX[d];
                int nz = gz + DZ[d];
                if (nx < 0 || nz < 0 || nx >= w || nz >= w) {
                    continue;
                }
                int ni = nz * w + nx;
                // In a FIFO breadth-first search the first assignment is already the shortest. The
                // nd < dist check enqueues each cell at most once.
                if (water[ni] && nd < dist[ni]) {
                    dist[ni] = nd;
                    q.enqueue(ni);
                }
            }
        }

        // 4. Emit payloads for water cells.
        for (int gi = 0; gi < n; gi++) {
            if (!water[gi]) {
                continue;
            }
            WaterClass cls = WaterClass.byId(compClassId.getInt(label[gi]));
            // INF maps to 7, which is open water. With a cap of 7, cells exactly 7 away also
            // encode as open.
            int shoreDist = Math.min(dist[gi], PlunderWaterData.SHORE_OPEN);
            int gx = gi % w;
            int gz = gi / w;
            // Keys are world block coordinates, not grid coordinates.
            long key = Columns.key(minWorldX + gx, minWorldZ + gz);
            // The payload fits in 6 bits, so the byte cast loses nothing.
            out.put(key, (byte) PlunderWaterData.payload(cls, shoreDist));
        }
        return out;
    }

    /** Classify a water body by dominant biome first, then area/shape for non-ocean bodies. */
    WaterClass classify(long area, double elong, double oceanFrac, double riverFrac, boolean deepOcean) {
        // Order matters: the ocean vote beats both river tests, and river beats the size classes.
        if (oceanFrac >= cfg.oceanBiomeFraction) {
            return deepOcean ? WaterClass.DEEP_OCEAN : WaterClass.OCEAN;
        }
        // Biome-declared river, or a long-thin body at least pond-sized (≥ areaPond).
        if (riverFrac >= cfg.riverBiomeFraction
                || (elong >= cfg.riverElongation && area >= cfg.areaPond)) {
            return WaterClass.RIVER;
        }
        // This relies on areaPuddle <= areaPond. Otherwise POND is never returned.
        if (area < cfg.areaPuddle) {
            return WaterClass.PUDDLE;
        }
        if (area < cfg.areaPond) {
            return WaterClass.POND;
        }
        return WaterClass.LAKE;
    }
}
