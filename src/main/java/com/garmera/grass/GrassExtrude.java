package com.garmera.grass;

/**
 * Constants and small helpers for extruded (two-faced) blades: face normals, depth
 * from half-width, per-face shading and the budget keep.
 */
public final class GrassExtrude {

    private GrassExtrude() {}

    /** Minimum depth. */
    public static final float MIN_DEPTH = 0.10f;

    /** Maximum depth. */
    public static final float MAX_DEPTH = 2.0f;

    /** Per-side baked darkening (10%) separating the two faces. */
    public static final float SHADE = 0.90f;

    /** Keep scale for extruded blades. */
    public static final float BUDGET_SCALE = 0.5f;

    /** Face normal X = -rz. */
    public static float n0x(float rx, float rz) { return -rz; }
    /** Face normal Z = rx. */
    public static float n0z(float rx, float rz) { return rx; }

    /** Depth from a quad's half-width. */
    public static float depth(float halfWidth, float depthFactor) {
        // Not clamped to MIN_DEPTH or MAX_DEPTH here. Example: half-width 0.1 with factor 2 gives
        // 0.2.
        return halfWidth * depthFactor;
    }

    /** Keep rate for extruded blades, via {@link GrassEdge#crossKeep}. */
    public static float budgetKeep(float keep) {
        // Shares the cross-plant scale, so extruded blades also keep half the rate.
        return GrassEdge.crossKeep(keep);
    }
}
