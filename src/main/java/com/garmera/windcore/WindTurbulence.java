package com.garmera.windcore;

/**
 * Divergence-free gust perturbation: three potential components are built from 3-D value noise and sampled on a
 * central-difference stencil, and the perturbation is their CURL, {@code u = curl A}. A curl field has zero
 * divergence, so the perturbation shears and swirls instead of compressing air.
 *
 * <p>The potential drifts slowly over time so gusts morph rather than jump. The strength envelope over distance is a
 * separate helper: {@link #shapeFromDistance}. Pure and deterministic.
 */
public final class WindTurbulence {
    /**
     * One noise cell per second takes 20 seconds at this rate, since 0.05 × 20 = 1.
     */
    private static final float EVOLVE = 0.05F;   // potential drift rate per second (slow → gusts morph, don't pop)
    private static final float EPS = 0.5F;       // stencil half-step, in feature units

    private WindTurbulence() {}

    /**
     * The result lies in [0, 1), also for negative x, because floor rounds down.
     */
    private static float frac(float x) {
        return x - floor(x);
    }

    /**
     * A cast truncates toward zero, so negative inputs step down one: -0.5 casts to 0 and returns
     * -1, while -2.0 stays -2.
     */
    private static float floor(float x) {
        int i = (int) x;
        return x < i ? i - 1 : i;
    }

    /**
     * The result is in [0, 1) and depends only on the lattice point, so neighbouring cells share
     * corner values.
     */
    private static float hash(float x, float y, float z) {
        x = frac(x * 0.3183099f + 0.1f);
        y = frac(y * 0.3183099f + 0.1f);
        z = frac(z * 0.3183099f + 0.1f);
        x *= 17f;
        y *= 17f;
        z *= 17f;
        return frac(x * y * z * (x + y + z));
    }

    /** 3-D value noise in roughly [0,1], smoothly interpolated across integer lattice cells. */
    static float valueNoise(float x, float y, float z) {
        float ix = floor(x), iy = floor(y), iz = floor(z);
        float fx = x - ix, fy = y - iy, fz = z - iz;
        // The 3f² - 2f³ fade has zero slope at cell edges, so the noise has no creases: 0.25
        // becomes 0.15625 and 0.5 stays 0.5.
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        fz = fz * fz * (3 - 2 * fz);
        float n000 = hash(ix, iy, iz), n100 = hash(ix + 1, iy, iz);
        float n010 = hash(ix, iy + 1, iz), n110 = hash(ix + 1, iy + 1, iz);
        float n001 = hash(ix, iy, iz + 1), n101 = hash(ix + 1, iy, iz + 1);
        float n011 = hash(ix, iy + 1, iz + 1), n111 = hash(ix + 1, iy + 1, iz + 1);
        // Trilinear blend: along x first, then y, then z.
        float x00 = n000 + (n100 - n000) * fx, x10 = n010 + (n110 - n010) * fx;
        float x01 = n001 + (n101 - n001) * fx, x11 = n011 + (n111 - n011) * fx;
        float y0 = x00 + (x10 - x00) * fy, y1 = x01 + (x11 - x01) * fy;
        return y0 + (y1 - y0) * fz;
    }

    /** Potential component in ~[-0.5, 0.5]: phase-offset noise per component, drifted along the z axis by time. */
    private static float potential(float x, float y, float z, float t, int c) {
        // Components 0, 1 and 2 are offset by 0, 137 and 274, so each reads a different region of
        // the same noise. Time drifts only z.
        float po = c * 137f;
        return valueNoise(x + po, y + po * 0.7f, z + po * 1.3f + t) - 0.5f;
    }

    /**
     * The divergence-free gust: {@code out[0..2]} = curl of the drifting potential field. Coordinates are divided by
     * {@code scale} (larger scale gives larger features); {@code strength} is the gust amplitude and
     * {@code strengthScale} multiplies the potential. If either is not positive, the output is zero.
     */
    public static void curl(float gx, float gy, float gz, float timeSeconds, float scale, float strength,
            float strengthScale, float[] out) {
        if (strength <= 0f || strengthScale <= 0f) {
            out[0] = 0f;
            out[1] = 0f;
            out[2] = 0f;
            return;
        }
        // A zero or negative scale is clamped to 0.001, giving 1000 feature units per input unit.
        // Scale 8 gives 0.125.
        float feature = 1f / Math.max(0.001f, scale); // feature units per input unit; larger scale -> larger features
        float t = timeSeconds * EVOLVE;
        float sx = gx * feature, sy = gy * feature, sz = gz * feature;
        // The half-step is 0.5 input units at any scale. Scale 8 gives e = 0.0625 in noise space.
        float e = EPS * feature;

        // dA_c/dx_j by central difference; curl_i = dA_k/dj - dA_j/dk
        float dQdy = sp(sx, sy + e, sz, t, 2, strengthScale) - sp(sx, sy - e, sz, t, 2, strengthScale);
        float dPdz = sp(sx, sy, sz + e, t, 1, strengthScale) - sp(sx, sy, sz - e, t, 1, strengthScale);
        float dRdz = sp(sx, sy, sz + e, t, 0, strengthScale) - sp(sx, sy, sz - e, t, 0, strengthScale);
        float dQdx = sp(sx + e, sy, sz, t, 2, strengthScale) - sp(sx - e, sy, sz, t, 2, strengthScale);
        float dPdx = sp(sx + e, sy, sz, t, 1, strengthScale) - sp(sx - e, sy, sz, t, 1, strengthScale);
        float dRdy = sp(sx, sy + e, sz, t, 0, strengthScale) - sp(sx, sy - e, sz, t, 0, strengthScale);

        // Each difference spans 2e, so dividing by 2e turns it into a slope per noise unit.
        float k = strength / (2f * e);
        // A = (R, P, Q) are potential components 0, 1 and 2, so this is dAz/dy - dAy/dz.
        out[0] = (dQdy - dPdz) * k;
        out[1] = (dRdz - dQdx) * k;
        out[2] = (dPdx - dRdy) * k;
    }

    /** One scaled potential component: the shape factor is applied to the POTENTIAL (not curl) so curl stays divergence-free. */
    private static float sp(float x, float y, float z, float t, int c, float strengthScale) {
        return potential(x, y, z, t, c) * strengthScale;
    }

    /**
     * The strength envelope usable as {@code strengthScale}, as a function of distance (blocks) from a surface:
     * zero at or below distance 0, smoothstep up to 1 at {@code peak}, then smoothstep from 1 to {@code freeStream}
     * at {@code reach}, and {@code freeStream} beyond. Returns 1 when {@code peak} or {@code reach} is not positive.
     */
    public static float shapeFromDistance(float distanceBlocks, float peak, float reach, float freeStream) {
        // This is tested before distance, so a non-positive peak returns 1 even at distance 0.
        if (reach <= 0f || peak <= 0f) {
            return 1f; // no distance field -> no envelope
        }
        if (distanceBlocks <= 0f) {
            return 0f;
        } else if (distanceBlocks < peak) {
            // near half: 0 at the surface ramping to 1 at the peak
            float u = distanceBlocks / peak;
            return u * u * (3f - 2f * u);
        } else if (distanceBlocks >= reach) {
            return freeStream;
        } else {
            // outer half: 1 at the peak, blending to freeStream at reach
            float u = (distanceBlocks - peak) / (reach - peak);
            u = u * u * (3f - 2f * u);
            return 1f + (freeStream - 1f) * u;
        }
    }
}
