package com.garmera.waves.api;

import com.garmera.engine.water.WaterClass;
import com.garmera.waves.PlunderWaves;

/**
 * PlunderWaves water data surface. Answers, for any column, "what kind of water is this, and how far
 * from shore?" — either from our own analysis ({@link #sample}) or as the packed vertex tag
 * ({@link #tagAt}).
 *
 * <h2>Tag encoding</h2>
 * <pre>
 *   tag        = {@link #TAG_BASE} + payload          (31000..31063)
 *   payload    = classId | (shoreDist << SHORE_DIST_SHIFT)
 *   classId    = payload & CLASS_MASK
 *   shoreDist  = (payload >> SHORE_DIST_SHIFT) & SHORE_DIST_MASK   (0..7; 7 = open water)
 *   shore      = shoreDist < SHORE_OPEN
 * </pre>
 *
 * <p>A tag outside {@code [TAG_BASE, TAG_MAX_EXCLUSIVE)} is not one of ours.
 */
public final class PlunderWaterData {

    public static final String VERSION = "1.2";

    /**
     * A payload has 6 bits (0..63), so the tags built by tagFromPayload run 31000..31063.
     */
    public static final int TAG_BASE = 31000;
    public static final int TAG_MAX_EXCLUSIVE = 31100;

    public static final int CLASS_MASK = 0b111;          // 3 bits (classId)
    public static final int SHORE_DIST_SHIFT = 3;        // shoreDist: bits 3..5 (3 bits, 0..7)
    public static final int SHORE_DIST_MASK = 0b111;
    public static final int SHORE_OPEN = 7;              // shoreDist == 7 → open water (not in shallow band)
    public static final int SHORE_BAND = 6;

    /** No tag / natural water. */
    public static final int NO_TAG = -1;

    private PlunderWaterData() {}

    /** Pack a classId + shoreDist payload; shoreDist is clamped to 0..7. */
    public static int payload(WaterClass cls, int shoreDist) {
        // Negative distances clamp to 0 and anything above 7 becomes 7 (open water). For example
        // -2 gives 0 and 12 gives 7.
        int d = shoreDist < 0 ? 0 : Math.min(shoreDist, SHORE_DIST_MASK);
        // Class id sits in bits 0..2 and distance in bits 3..5. For example id 2 at distance 3
        // gives 2 | 24 = 26.
        return (cls.id & CLASS_MASK) | (d << SHORE_DIST_SHIFT);
    }

    /** The int tag a payload maps to. */
    public static int tagFromPayload(int payload) {
        // Masking to the low 6 bits keeps any input inside 31000..31063.
        return TAG_BASE + (payload & (CLASS_MASK | (SHORE_DIST_MASK << SHORE_DIST_SHIFT)));
    }

    /** True if a vertex tag is one of ours (vs natural/other-mod water). */
    public static boolean isTag(int id) {
        return id >= TAG_BASE && id < TAG_MAX_EXCLUSIVE;
    }

    /** The {@link WaterClass} encoded in a vertex tag. Assumes {@link #isTag(int)}. */
    public static WaterClass classOf(int id) {
        // Subtracting TAG_BASE recovers the payload. For an id that is not a tag the result has no
        // meaning.
        return WaterClass.byId((id - TAG_BASE) & CLASS_MASK);
    }

    /** The shallow-band depth 0..6 encoded in a vertex tag. 7 = open water (not shallow). Assumes {@link #isTag(int)}. */
    public static int shoreDistOf(int id) {
        // For example tag 31026 gives payload 26, and 26 >> 3 = 3.
        return ((id - TAG_BASE) >> SHORE_DIST_SHIFT) & SHORE_DIST_MASK;
    }

    /** True if the tagged block is in the shallow band, i.e. shoreDist is 0..6. */
    public static boolean shoreOf(int id) {
        return shoreDistOf(id) < SHORE_OPEN;
    }

    /** Our own analyzed read of a column, for callers without the tag. */
    public static WaterSample sample(int x, int z) {
        return PlunderWaves.sampleColumn(x, z);
    }

    /** The current packed vertex tag for a column, or {@link #NO_TAG}. */
    public static int tagAt(int x, int z) {
        return PlunderWaves.tagForColumn(x, z);
    }

    /** True while the vertex-tag bridge is active. */
    public static boolean isFeedingShader() {
        return PlunderWaves.isBridgeActive();
    }
}
