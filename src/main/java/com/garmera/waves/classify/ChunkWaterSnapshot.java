package com.garmera.waves.classify;

import com.garmera.engine.util.TickTimings;
import com.garmera.waves.PlunderWavesConfig;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Snapshot of the water columns in one chunk: for each (lx, lz) in 0..15, the surface Y
 * (short, MIN_VALUE = no water), the column water depth (byte), and the biome flags of the
 * surface cell. Nothing in here references a Level after construction.
 *
 * Storage is flat arrays indexed by {@code lz * 16 + lx} — 256 entries.
 */
public final class ChunkWaterSnapshot {

    /**
     * Short.MIN_VALUE marks a dry column, which keeps it distinct from any surface Y that fits in
     * a short.
     */
    public static final short NO_SURFACE = Short.MIN_VALUE;

    /** Biome flag bits. */
    public static final byte BIOME_OCEAN = 1;
    /**
     * The flags are independent bits, so one cell can be both ocean and deep ocean.
     */
    public static final byte BIOME_DEEP_OCEAN = 1 << 1;
    public static final byte BIOME_RIVER = 1 << 2;

    public final int chunkX;
    public final int chunkZ;

    private final short[] surfaceY;   // NO_SURFACE if no water column here
    private final byte[] depth;       // water column depth in blocks
    private final byte[] biome;       // biome flag bits at the surface
    /**
     * Computed once at construction, so hasAnyWater() does no scan.
     */
    private final boolean anyWater;

    private ChunkWaterSnapshot(int chunkX, int chunkZ, short[] surfaceY, byte[] depth, byte[] biome,
                               boolean anyWater) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.surfaceY = surfaceY;
        this.depth = depth;
        this.biome = biome;
        this.anyWater = anyWater;
    }

    private static int idx(int localX, int localZ) {
        // For example lx=3, lz=2 gives 2*16+3 = 35. Both arguments must be in 0..15.
        return localZ << 4 | localX;
    }

    /** Build directly from pre-computed flat arrays (index {@code lz * 16 + lx}). */
    static ChunkWaterSnapshot ofArrays(int chunkX, int chunkZ, short[] surfaceY, byte[] depth, byte[] biome) {
        // The arrays are stored as given, not copied, and each must hold 256 entries.
        boolean any = false;
        for (short s : surfaceY) {
            if (s != NO_SURFACE) {
                any = true;
                break;
            }
        }
        return new ChunkWaterSnapshot(chunkX, chunkZ, surfaceY, depth, biome, any);
    }

    public boolean isWater(int localX, int localZ) {
        return surfaceY[idx(localX, localZ)] != NO_SURFACE;
    }

    /** Surface Y, or {@link #NO_SURFACE} if this column has no water. */
    public short surfaceAt(int localX, int localZ) {
        return surfaceY[idx(localX, localZ)];
    }

    public int depthAt(int localX, int localZ) {
        // The mask reads the stored byte as unsigned. capture() never stores more than 127.
        return depth[idx(localX, localZ)] & 0xFF;
    }

    public int biomeFlagsAt(int localX, int localZ) {
        // Only the low three bits are ever set, so the value is 0..7.
        return biome[idx(localX, localZ)];
    }

    public boolean hasAnyWater() {
        return anyWater;
    }

    /**
     * Sample the live chunk, computing the surface / depth / biome arrays in one bounded column scan.
     * Returns {@code null} if the chunk holds no open water surface in the scanned band.
     *
     * <p>The biome is looked up once per 4x4 quad and biome cell Y, and a band pre-check skips chunks
     * whose sections cannot hold water.
     */
    public static ChunkWaterSnapshot capture(Level world, LevelChunk chunk, int seaLevel, PlunderWavesConfig cfg) {
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        // The scan band is seaLevel - surfaceScanBelow .. seaLevel + surfaceScanAbove. For
        // example, sea level 63 with 5 above and 10 below scans Y 53..68.
        int top = seaLevel + cfg.surfaceScanAbove;
        int bottom = seaLevel - cfg.surfaceScanBelow;

        // The scan starts at the MOTION_BLOCKING heightmap; report whether it is primed for this chunk.
        int unprimed = 0;
        if (!chunk.hasPrimedHeightmap(Heightmap.Types.MOTION_BLOCKING)) {
            unprimed++;
        }
        // This reports 0 or 1 per call, even for chunks that later return null.
        TickTimings.heightmapUnprimed(unprimed);

        // Pre-check: skip the whole scan if no section in the vertical band can hold water.
        if (!bandMayHoldWater(chunk, bottom, top)) {
            // Callers get the same null as for a scanned chunk with no open water.
            return null;
        }

        short[] surf = new short[256];
        byte[] dep = new byte[256];
        byte[] bio = new byte[256];
        boolean any = false;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Memo of the biome flags per 4x4 quad (16 slots), valid for the biome cell Y stored alongside.
        byte[] bioMemo = new byte[16];
        int[] bioMemoY = new int[16];
        Arrays.fill(bioMemoY, Integer.MIN_VALUE);

        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                int wx = baseX + lx;
                int wz = baseZ + lz;
                int i = idx(lx, lz);
                // Every column starts dry. Depth and biome stay 0 unless a surface is found.
                surf[i] = NO_SURFACE;

                // Start the downward scan at the lower of the band top and the MOTION_BLOCKING height.
                int hTop = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, lx, lz);
                // Columns whose heightmap lies below the band top start lower, which saves block
                // reads over empty air.
                int scanTop = Math.min(top, hTop);

                int surfaceYFound = Integer.MIN_VALUE;
                // The first water met going down is the topmost water in the band. If there is
                // none, the column stays dry.
                for (int y = scanTop; y >= bottom; y--) {
                    pos.set(wx, y, wz);
                    if (chunk.getBlockState(pos).getFluidState().is(FluidTags.WATER)) {
                        surfaceYFound = y;
                        break;
                    }
                }
                if (surfaceYFound == Integer.MIN_VALUE) {
                    continue;
                }

                pos.set(wx, surfaceYFound + 1, wz);
                // Water under any block with a collision shape is skipped and recorded as dry.
                if (!chunk.getBlockState(pos).getCollisionShape(chunk, pos).isEmpty()) {
                    // Solid cap above the topmost water block: not an open surface.
                    continue;
                }

                // The depth includes the surface block and stops at the first non-water block. The
                // loop runs depthProbe-1 times, so d never exceeds depthProbe.
                int d = 1;
                for (int probe = surfaceYFound - 1; probe > surfaceYFound - cfg.depthProbe; probe--) {
                    pos.set(wx, probe, wz);
                    if (chunk.getBlockState(pos).getFluidState().is(FluidTags.WATER)) {
                        d++;
                    } else {
                        break;
                    }
                }

                // Biome, memoised per (quad column, biome cell Y) — see the arrays above.
                int qx = lx >> 2;
                int qz = lz >> 2;
                // Biome cells are 4 blocks in each axis. An arithmetic shift floors negative Y
                // correctly, for example -1 >> 2 = -1.
                int qy = surfaceYFound >> 2;
                // For example qx=1, qz=2 gives slot 9.
                int slot = qz << 2 | qx;
                byte bf;
                // Each slot remembers only the last cell Y. Columns in one quad whose surfaces
                // fall in different cells fetch the biome again. The initial MIN_VALUE fill forces
                // a miss on the first visit.
                if (bioMemoY[slot] == qy) {
                    bf = bioMemo[slot];
                } else {
                    pos.set(wx, surfaceYFound, wz);
                    Holder<Biome> biomeEntry = world.getBiome(pos);
                    bf = 0;
                    if (biomeEntry.is(BiomeTags.IS_OCEAN)) bf |= BIOME_OCEAN;
                    if (biomeEntry.is(BiomeTags.IS_DEEP_OCEAN)) bf |= BIOME_DEEP_OCEAN;
                    if (biomeEntry.is(BiomeTags.IS_RIVER)) bf |= BIOME_RIVER;
                    bioMemoY[slot] = qy;
                    bioMemo[slot] = bf;
                }

                surf[i] = (short) surfaceYFound;
                // Capping at 127 keeps the byte positive.
                dep[i] = (byte) Math.min(d, 127);
                bio[i] = bf;
                any = true;
            }
        }

        if (!any) {
            return null;
        }
        // Passing true directly is valid because the loop returns earlier when nothing was found.
        return new ChunkWaterSnapshot(chunk.getPos().x(), chunk.getPos().z(), surf, dep, bio, true);
    }

    /**
     * Cheap pre-check: true if any section intersecting {@code [bottomY, topY]} could contain water.
     * Uses only section meta — {@code hasOnlyAir} and {@code maybeHas(state -> fluid is water)}.
     */
    private static boolean bandMayHoldWater(LevelChunk chunk, int bottomY, int topY) {
        LevelChunkSection[] sections = chunk.getSections();
        int loIdx = chunk.getSectionIndex(bottomY);
        int hiIdx = chunk.getSectionIndex(topY);
        // Swapping makes the method accept the bounds in either order.
        if (loIdx > hiIdx) {
            int t = loIdx;
            loIdx = hiIdx;
            hiIdx = t;
        }
        // The band is clipped to the chunk's sections. A band entirely outside the world returns
        // false.
        loIdx = Math.max(0, loIdx);
        hiIdx = Math.min(sections.length - 1, hiIdx);
        if (loIdx > hiIdx) {
            return false;
        }
        for (int i = loIdx; i <= hiIdx; i++) {
            LevelChunkSection sec = sections[i];
            // maybeHas can answer true without water being present. So false is definitive, and
            // true only means a full scan is worth doing.
            if (sec != null && !sec.hasOnlyAir() && sec.maybeHas(s -> s.getFluidState().is(FluidTags.WATER))) {
                return true;
            }
        }
        return false;
    }
}
