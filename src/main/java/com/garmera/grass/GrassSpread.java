package com.garmera.grass;

/**
 * Pure plant-radiant spread geometry (no Minecraft): a disc nearest-plant distance and a smooth
 * grass-factor falloff, testable with a plain probe instead of a block world.
 */
public final class GrassSpread {

    /** Is the column at horizontal offset (dx,dz) from the sampled block a plant? */
    @FunctionalInterface
    public interface PlantProbe { boolean isPlant(int dx, int dz); }

    private GrassSpread() {}

    /** Nearest plant Cartesian distance within the disc (counts the origin), or -1 if none. */
    public static float discNearest(int radius, PlantProbe probe) {
        // A negative radius reports the same as "no plant found".
        if (radius < 0) return -1f;
        int r2 = radius * radius;
        int bestSq = Integer.MAX_VALUE;
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int d2 = dx * dx + dz * dz;
                if (d2 > r2 || !probe.isPlant(dx, dz)) continue;
                // The origin cannot be beaten, so the remaining probes are skipped.
                if (d2 == 0) return 0f;
                if (d2 < bestSq) bestSq = d2;
            }
        }
        // Squared integer distances are compared so that sqrt runs only once. For example, a
        // nearest plant at (3,4) gives 5.0.
        return bestSq == Integer.MAX_VALUE ? -1f : (float) Math.sqrt(bestSq);
    }

    /** nearestDist -> grass factor 0..1: 1 on the plant, falling to 0 at {@code alpha} blocks out.
     *  With t = 1 - nearestDist/alpha: shape 1 = linear, else pow(t, shape). */
    public static float falloff(float nearestDist, int alpha, float shape) {
        // Covers the -1 "none" value from discNearest and a non-positive alpha. For example, dist
        // 2, alpha 5 and shape 1.5 give t = 0.6 and about 0.465.
        if (nearestDist < 0 || alpha <= 0 || nearestDist >= alpha) return 0f;
        float t = 1f - nearestDist / alpha;
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        return shape == 1f ? t : (float) Math.pow(t, shape);
    }
}
