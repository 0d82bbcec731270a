package com.garmera.grass;

/**
 * Runtime config for the grass strands, their far facade and the mod-owned ground cover.
 *
 * <p>{@link GrassModule} saves, loads (clamped) and edits these fields; the initial values are the
 * defaults its load falls back to.</p>
 */
public final class GrassConfig {

    /**
     * Static holder, never instantiated. Fields are volatile because the blade and facade builders
     * read them on their worker threads.
     */
    private GrassConfig() {}

    /** Whether strands are drawn on grass blocks; off by default. */
    public static volatile boolean enabled = false;

    // ---- Ground cover ----

    /** The mod draws the vanilla ground-cover plants itself (and vanilla does not). */
    public static volatile boolean hideVanillaShortGrass = false;
    /** Mod-owned ground cover is also drawn past the near cap, out to the facade's far cap. */
    public static volatile boolean groundCoverFacade = false;
    /** Far ground-cover crosses drawn per frame before thinning, 1,000..200,000. */
    public static volatile int groundCoverBudget = 40000;

    // ---- Where strands grow ----

    /** Strands also grow under plants standing on the grass. */
    public static volatile boolean growUnderPlants = false;
    /** Strands also grow under vanilla grass and fern plants. */
    public static volatile boolean worldGrass = true;
    /** Strand coverage thins gradually with distance. */
    public static volatile boolean distanceLod = true;
    /** Using an empty hand on a grass block clears or regrows its strands. */
    public static volatile boolean stompEnabled = true;
    /** Strands grow only near plants, fading out with the distance to the nearest one. */
    public static volatile boolean spreadFromPlants = false;
    /** Reach of the spread from plants in blocks, 2..8. */
    public static volatile int spreadRadius = 5;
    /** Falloff exponent of the spread, 0.5..3. */
    public static volatile float spreadFalloff = 1.5f;

    // ---- Amount ----

    /** Strands per grass block, 0..1000. */
    public static volatile float density = 3.0f;
    /** Strand radius around the player in blocks, 4..256. */
    public static volatile int radius = 24;
    /** Strand budget per frame; over it every column thins evenly. */
    public static volatile int maxStrands = 30000;

    // ---- Far facade ----

    /** Small tufts fill the band past the strand radius. */
    public static volatile boolean facadeEnabled = false;
    /** Outer radius of the facade band in blocks, 32..1024. */
    public static volatile int facadeRadius = 96;
    /** Facade cell spacing in blocks, 2..24. */
    public static volatile int facadeSpacing = 4;
    /** Share of facade cells with a tuft at the inner edge, 0..1. */
    public static volatile float facadeDensity = 0.6f;

    // ---- Blade shape ----

    public static volatile float heightScale = 1.0f;
    public static volatile float widthScale = 1.0f;
    /** Per-blade size jitter, 0..1. */
    public static volatile float sizeVariance = 0.0f;
    /** Stair-stepped blade lean, 0..1. */
    public static volatile float angularity = 0.0f;
    /** Share of blades grown as 2-4 blade tufts, 0..1. */
    public static volatile float clumping = 0.0f;
    public static volatile float stiffness = 1.0f;
    /** Distant blades are widened so they stay at least a pixel wide. */
    public static volatile boolean edgeFatten = true;
    /** Near blades are drawn as crossed quads. */
    public static volatile boolean crossBlades = true;
    /** Blades turn to face the camera instead of a fixed hashed direction. */
    public static volatile boolean strandsFaceCamera = false;
    /** Near blades are extruded to two faces and their sides. */
    public static volatile boolean grass3dStrands = false;
    /** Depth of extruded blades relative to their width, 0.1..2. */
    public static volatile float grass3dDepth = 0.4f;

    // ---- Colour ----

    public static volatile float brightness = 1.0f;
    public static volatile float saturation = 1.0f;
    /** How much darker blade roots are, 0..1. */
    public static volatile float baseShade = 0.0f;
    /** How much lighter blade tips are, 0..1. */
    public static volatile float tipLight = 0.0f;
    /** Per-blade hue, saturation and brightness jitter, 0..1. */
    public static volatile float colorGrain = 0.15f;
}
