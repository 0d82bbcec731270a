/*
 * Global mutable settings for the wind visualisation, held in volatile statics so other threads
 * see the latest writes. Nothing is validated on write; readers clamp the values they use.
 * activeExtent picks the extent currently in force, and applyWindow passes a region size to
 * OccupancySystem.
 */
package com.garmera.wind.viz;

import com.garmera.engine.occupancy.OccupancySystem;

public final class WindVizConfig
{
    private WindVizConfig() {}

    public static volatile boolean enabled = false;

    public static volatile boolean renderMode = false;

    public static volatile int renderExtent = 256;

    public static int activeExtent()
    {
        // In render mode the extent has a floor of 16; otherwise the extent has a floor of 0.
        return renderMode ? Math.max(16, renderExtent) : Math.max(0, extent);
    }

    public static void applyWindow()
    {
        // In render mode the size is capped at 384; otherwise it is a fixed 96, independent of
        // extent.
        OccupancySystem.applyRegion(renderMode ? Math.min(renderExtent, 384) : 96);
    }

    public static volatile int extent = 48;
    public static volatile int spacing = 8;
    public static volatile int steps = 16;

    /**
     * These codes select the seed layers returned by WindStreamlines.layersForShape.
     */
    public static final int SHAPE_SHEET = 0;
    public static final int SHAPE_LAYERS = 1;
    public static final int SHAPE_VOLUME = 2;
    public static volatile int shape = SHAPE_SHEET;

    public static volatile boolean anchored = true;
    public static volatile boolean planted = false;
    public static volatile int layerDensity = 1;
    public static volatile boolean gustFront = true;
    public static volatile float lineWidth = 2.0f;
    public static volatile float gustPeakWidth = 7.0f;
    public static volatile boolean pathlines = false;
    public static volatile boolean curves = true;
    public static volatile boolean arrows = false;
    public static volatile boolean throughWalls = false;
}
