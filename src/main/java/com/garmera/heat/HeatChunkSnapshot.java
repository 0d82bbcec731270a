package com.garmera.heat;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Immutable per-chunk light-source snapshot: for each (x, z) column in the chunk,
 * the strongest light source's encoded intensity and the world Y that source sits
 * at. Only emissive blocks ({@code getLightEmission() > 0}) are inspected, which
 * skips the vast majority of blocks.
 *
 * <p>Intensity and world Y use different encodings. Heat intensity is stored as an
 * 8-bit value (0..255). World Y is stored with a bias (see {@link HeatField}) so
 * negative build depths round-trip through an unsigned 16-bit value -- and the
 * capture is biased to match before it lands in {@link #baseYAt}.
 */
public final class HeatChunkSnapshot {

    /** Shared empty snapshot for chunks with no emissive blocks. */
    public static final HeatChunkSnapshot EMPTY = new HeatChunkSnapshot(null, null, 0);

    /** Encoded intensity per column, index {@code z * 16 + x}; 0 = no source. */
    private final byte[] intensity;
    /** Biased+encoded source world Y per column; only meaningful where {@code intensity[i] != 0}. */
    private final short[] baseY;
    /** Number of columns with a positive heat source, for observability. */
    private final int sourceColumns;

    /**
     * The arrays are either both null (only for EMPTY) or both 256 long, and are kept as given.
     */
    private HeatChunkSnapshot(byte[] intensity, short[] baseY, int sourceColumns) {
        this.intensity = intensity;
        this.baseY = baseY;
        this.sourceColumns = sourceColumns;
    }

    /**
     * Row-major within the chunk, the same as z * 16 + x for 0..15. For example, (3, 2) gives 35.
     * Values outside 0..15 land on another column or out of range.
     */
    private static int idx(int localX, int localZ) {
        return (localZ << 4) | localX;
    }

    /** Encoded heat intensity (0..255) at a local column, or 0 when no source. */
    public int intensityAt(int localX, int localZ) {
        // The & 0xFF undoes the byte's sign, so an encoded 204 reads back as 204, not -52.
        return intensity == null ? 0 : intensity[idx(localX, localZ)] & 0xFF;
    }

    /** Biased+encoded source world Y at a local column. Only meaningful when nonzero. */
    public int baseYAt(int localX, int localZ) {
        return baseY == null ? 0 : baseY[idx(localX, localZ)] & 0xFFFF;
    }

    public boolean isEmpty() {
        return sourceColumns == 0;
    }

    public int sourceColumns() {
        return sourceColumns;
    }

    /**
     * Capture a snapshot of a loaded chunk's emissive light sources. Per column, keeps
     * the source with the strongest intensity only.
     */
    public static HeatChunkSnapshot capture(LevelChunk chunk) {
        LevelChunkSection[] sections = chunk.getSections();
        byte[] intensity = null;
        short[] baseY = null;
        int sourceColumns = 0;

        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection section = sections[i];
            if (section == null || section.hasOnlyAir()) continue;
            // Fast rejection of sections that contain no emissive block at all.
            if (!section.maybeHas(state -> state.getLightEmission() > 0)) continue;

            // Section Y times 16. For example, section -4 gives a bottom Y of -64.
            final int sectionBottomY = chunk.getSectionYFromSectionIndex(i) << 4;
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (state.getLightEmission() <= 0) continue;
                        float heat = HeatClassifier.classify(state);
                        // Emissive blocks that the classifier maps to 0 add nothing and allocate
                        // nothing.
                        if (heat <= 0f) continue;
                        // For example, FIRE 0.8 encodes to 204 and TORCH 0.5 rounds to 128.
                        int enc = HeatField.encodeSourceIntensity(heat);
                        int col = idx(x, z);
                        // Only a strictly stronger source replaces the stored one. On a tie the
                        // source visited first stays, which within a section is the lower one,
                        // since y ascends.
                        int prev = intensity == null ? 0 : (intensity[col] & 0xFF);
                        if (enc > prev) {
                            // Both arrays are allocated together on the first source, so a chunk
                            // without heat never allocates.
                            if (intensity == null) {
                                intensity = new byte[256];
                                baseY = new short[256];
                            }
                            // A column is counted once, on its first source, however often it is
                            // overwritten later.
                            if (prev == 0) sourceColumns++;
                            intensity[col] = (byte) enc;
                            // Biased encoding, so a below-zero source round-trips into the
                            // unsigned 16-bit channel.
                            baseY[col] = (short) HeatField.encodeBaseY(sectionBottomY + y);
                        }
                    }
                }
            }
        }

        // Every source-free capture shares EMPTY, whose null arrays the accessors read as 0.
        if (sourceColumns == 0) return EMPTY;
        return new HeatChunkSnapshot(intensity, baseY, sourceColumns);
    }
}
