package com.garmera.waves;

/**
 * Mutable runtime settings for the water classifier and shader bridge.
 */
public final class PlunderWavesConfig {

    // --- scanning ---
    /** Radius (chunks) of columns classified around the player. */
    public int scanRadiusChunks = 8;

    /** Minimum interval (ms) between scans. */
    public long minScanIntervalMs = 400L;

    /** Re-survey period (ticks). */
    public int revalidateIntervalTicks = 40;

    // --- classification ---
    public int seaLevel = 63;
    /**
     * The defaults here must match the fallbacks in WavesModule.load. A missing key loads that
     * fallback, not this initial value.
     */
    public int surfaceScanAbove = 6;
    public int surfaceScanBelow = 4;
    public int depthProbe = 40;
    public int areaPuddle = 8;
    public int areaPond = 64;
    public double riverElongation = 6.0;
    public double oceanBiomeFraction = 0.5;
    public double riverBiomeFraction = 0.5;
    public int deepOceanDepth = 20;

    /** Shore distance band width (blocks). */
    public int shoreBandBlocks = 5;

    // --- render bridge ---
    /** Feed the shader bridge; only takes effect when Iris is loaded. */
    public boolean feedShader = true;

    /** Drive the splash rings and splash drops of {@link WaterRipples}. */
    public boolean waterRipples = true;
}
