package com.garmera.waves.api;

import com.garmera.engine.water.WaterClass;

/**
 * Our own analyzed reading of one column, for callers that don't have the packed vertex tag.
 * Produced by {@link PlunderWaterData#sample(int, int)}.
 *
 * <p>Missing data is represented by {@link #UNKNOWN} with {@code known == false}.
 */
public record WaterSample(boolean known, WaterClass waterClass, int shoreDistance) {

    /** The "we don't know" sample. */
    public static final WaterSample UNKNOWN = new WaterSample(false, WaterClass.PUDDLE, PlunderWaterData.SHORE_OPEN);

    /**
     * Decodes the layout written by PlunderWaterData.payload and ignores bits above 5. The result
     * is always marked known.
     */
    public static WaterSample fromPayload(int payload) {
        WaterClass cls = WaterClass.byId(payload & PlunderWaterData.CLASS_MASK);
        int dist = (payload >> PlunderWaterData.SHORE_DIST_SHIFT) & PlunderWaterData.SHORE_DIST_MASK;
        return new WaterSample(true, cls, dist);
    }

    /** True for a known column in the shallow band (shore distance 0..6). */
    public boolean shore() {
        // An unknown sample never counts as shore, whatever shoreDistance it carries.
        return known && shoreDistance < PlunderWaterData.SHORE_OPEN;
    }

    /** The water class's oceanness, or 0 when unknown. */
    public float oceanness() {
        // Unknown columns contribute no oceanness.
        return known ? waterClass.oceanness() : 0.0F;
    }
}
