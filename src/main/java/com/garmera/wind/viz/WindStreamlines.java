/*
 * Traces wind streamlines and pathlines through a caller-supplied velocity field, and supplies the
 * helpers that colour and animate them. trace and tracePath take fixed-length midpoint steps along
 * the unit wind direction. After each move they pass the height through a Ground, which can pin
 * the line to terrain, keep it above a floor, or consult a voxel Volume. Every step stores a Point
 * holding position, horizontal speed, gust and cumulative arc. speedNorm, ramp, dash and flowMark
 * turn those values into colours and dash intensities, while the layer and lattice helpers produce
 * seed values and seed offsets.
 */
package com.garmera.wind.viz;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

public final class WindStreamlines
{
    private WindStreamlines() {}

    @FunctionalInterface
    public interface Field
    {
        /**
         * The argument order is x, z, y. out needs at least four slots: indices 0 to 2 take the x,
         * y and z velocity and index 3 takes the gust, which is how trace reads them.
         */
        void wind(double x, double z, double y, double[] out);
    }

    @FunctionalInterface
    public interface TimeField
    {
        void wind(double x, double z, double y, float t, double[] out);
    }

    @FunctionalInterface
    public interface Terrain
    {
        double groundAt(double x, double z);
    }

    public static final class Ground
    {
        /**
         * NONE has neither terrain nor volume, so settle returns y unchanged.
         */
        private static final Ground NONE = new Ground(null, 0.0, false, null);

        final Terrain terrain;
        final double offset;
        /**
         * When sheet is true, settle pins the height to the floor; when false, the floor can only
         * raise the height.
         */
        final boolean sheet;
        final Volume volume;

        private Ground(Terrain t, double offset, boolean sheet, Volume volume)
        {
            this.terrain = t;
            this.offset = offset;
            this.sheet = sheet;
            this.volume = volume;
        }

        public static Ground none() { return NONE; }

        /**
         * A null terrain yields NONE, so a sheet without terrain cannot exist and hugs stays false
         * for it.
         */
        public static Ground sheet(Terrain terrain, double offsetWorld)
        {
            return terrain == null ? NONE : new Ground(terrain, offsetWorld, true, null);
        }

        /**
         * The clearance is added to the ground height; the result is a minimum height, not a fixed
         * one.
         */
        public static Ground floor(Terrain terrain, double clearanceWorld)
        {
            return terrain == null ? NONE : new Ground(terrain, clearanceWorld, false, null);
        }

        /**
         * Returns a copy that keeps terrain, offset and mode; a null volume returns this.
         */
        public Ground withVolume(Volume v)
        {
            return v == null ? this : new Ground(this.terrain, this.offset, this.sheet, v);
        }

        /**
         * When true, the tracers drop the vertical component and normalise on horizontal speed,
         * leaving height entirely to settle.
         */
        boolean hugs() { return sheet && terrain != null; }

        /**
         * The volume is checked first, and a local floor found there wins over the terrain.
         * Otherwise the terrain height plus the offset is used. Example in floor mode: terrain 64
         * and offset 1.5 give a floor of 65.5, so y 62 becomes 65.5 and y 70 stays 70.
         */
        double settle(double x, double z, double y)
        {
            if (terrain == null && volume == null) return y;
            if (volume != null)
            {
                int lf = localFloor(volume, (int) Math.floor(x),
                        (int) Math.floor(y), (int) Math.floor(z));
                if (lf != Integer.MIN_VALUE)
                {
                    double floor = lf + offset;
                    return sheet ? floor : (y < floor ? floor : y);
                }
                // In floor mode, a known air cell with no local floor keeps y as it is, and the
                // terrain is not consulted.
                if (!sheet && volume.at((int) Math.floor(x), (int) Math.floor(y),
                        (int) Math.floor(z)) == Volume.AIR) return y;
            }
            if (terrain == null) return y;
            double g = terrain.groundAt(x, z);
            // A non-finite ground height leaves y unchanged, whichever mode is set.
            if (!Double.isFinite(g)) return y;
            double floor = g + offset;
            if (sheet) return floor;
            return y < floor ? floor : y;
        }
    }

    @FunctionalInterface
    public interface Volume
    {
        /**
         * localFloor treats an UNKNOWN cell under air as the end of its search.
         */
        int UNKNOWN = 0, AIR = 1, SOLID = 2;
        int at(int x, int y, int z);
    }

    /**
     * These are the RGB endpoints blended by ramp.
     */
    static final float[] CALM = {0.15f, 0.45f, 1.0f};
    static final float[] BREEZE = {0.2f, 0.85f, 0.35f};
    static final float[] STORM = {1.0f, 0.3f, 0.12f};
    /**
     * These magnitudes map to speedNorm 0 and 1.
     */
    static final float CALM_MAG = 0.15f;
    static final float STORM_MAG = 1.6f;

    static final float DASH_SPEED_MIN = 0.12f;
    static final float DASH_SPEED_MAX = 1.1f;
    /**
     * Below this magnitude the direction counts as undefined, and the previous step's direction is
     * reused.
     */
    private static final double EPS = 1e-6;
    /**
     * These seed layer values are handed out only as copies by layers and layersForShape.
     */
    static final float[] LAYERS_MULTI = {4f, 12f, 24f, 40f};
    static final float[] LAYERS_SINGLE = {4f};
    static final float[] LAYERS_VOLUME = {4f, 10f, 18f, 28f, 40f, 56f, 76f};
    static final double FREE_CLEARANCE = 1.5;
    /**
     * This is the number of cells localFloor probes, starting at y and moving down.
     */
    static final int VOLUME_FLOOR_SEARCH = 8;

    // Distance to the nearest solid cell along the six axes, probing every 'step' cells up to 'max'.
    static float wallDistance(Volume volume, int x, int y, int z, int max, int step)
    {
        // A null volume means no walls at all.
        if (volume == null) return Float.MAX_VALUE;
        if (volume.at(x, y, z) == Volume.SOLID) return 0f;
        // A step below 1 is treated as 1. Only the six axial cells at each radius are probed, so
        // diagonal solids are missed. Example: max 8 and step 2 probe r = 2, 4, 6, 8.
        for (int r = Math.max(1, step); r <= max; r += Math.max(1, step))
        {
            if (volume.at(x + r, y, z) == Volume.SOLID || volume.at(x - r, y, z) == Volume.SOLID
                    || volume.at(x, y + r, z) == Volume.SOLID || volume.at(x, y - r, z) == Volume.SOLID
                    || volume.at(x, y, z + r) == Volume.SOLID || volume.at(x, y, z - r) == Volume.SOLID)
                return r;
        }
        // max + 1 signals that no solid cell was found within range.
        return max + 1f;
    }

    // Zeroes velocity components that point into an adjacent solid cell.
    public static void applySlip(double[] w, Volume volume, int x, int y, int z)
    {
        if (volume == null) return;
        // For each axis, only the neighbour the component points toward is checked; zero
        // components are left as they are.
        if (w[0] > 0 && volume.at(x + 1, y, z) == Volume.SOLID) w[0] = 0;
        else if (w[0] < 0 && volume.at(x - 1, y, z) == Volume.SOLID) w[0] = 0;
        if (w[1] > 0 && volume.at(x, y + 1, z) == Volume.SOLID) w[1] = 0;
        else if (w[1] < 0 && volume.at(x, y - 1, z) == Volume.SOLID) w[1] = 0;
        if (w[2] > 0 && volume.at(x, y, z + 1) == Volume.SOLID) w[2] = 0;
        else if (w[2] < 0 && volume.at(x, y, z - 1) == Volume.SOLID) w[2] = 0;
    }

    // Scans downward for an air cell resting on solid; an unknown cell below ends the search.
    static int localFloor(Volume volume, int x, int y, int z)
    {
        if (volume == null) return Integer.MIN_VALUE;
        // With a search of 8 this probes y down to y-7. Solid or unknown probe cells are skipped,
        // and the first air cell resting on solid is returned.
        for (int probe = y; probe > y - VOLUME_FLOOR_SEARCH; probe--)
        {
            if (volume.at(x, probe, z) == Volume.AIR)
            {
                int below = volume.at(x, probe - 1, z);
                if (below == Volume.SOLID) return probe;
                if (below == Volume.UNKNOWN) return Integer.MIN_VALUE;
            }
        }
        return Integer.MIN_VALUE;
    }

    public static Point[] trace(double sx, double sy, double sz, Field field, int steps, double stepLen)
    {
        return trace(sx, sy, sz, field, steps, stepLen, Ground.none());
    }

    public static Point[] trace(double sx, double sy, double sz, Field field, int steps, double stepLen,
                                Ground ground)
    {
        // steps is clamped to 1..512 and the length to at least 0.001. The result holds n+1
        // points, with pts[0] at the settled start.
        int n = Math.max(1, Math.min(512, steps));
        double len = Math.max(0.001, stepLen);
        boolean hug = ground.hugs();
        Point[] pts = new Point[n + 1];
        double[] w = new double[4];
        double x = sx, z = sz, y = ground.settle(x, z, sy);
        float arc = 0f;
        // This first sample only fills pts[0]; the loop samples again at the same spot.
        field.wind(x, z, y, w);
        pts[0] = new Point(x, y, z, (float) magH(w), (float) w[3], arc);
        double lastDx = 0, lastDy = 0, lastDz = 0;
        for (int i = 1; i <= n; i++)
        {
            field.wind(x, z, y, w);
            double m1 = hug ? magH(w) : mag3(w);
            // With a calm sample the last direction is reused; before any move, that last
            // direction is zero.
            double d1x = m1 > EPS ? w[0] / m1 : lastDx;
            double d1y = hug ? 0 : (m1 > EPS ? w[1] / m1 : lastDy);
            double d1z = m1 > EPS ? w[2] / m1 : lastDz;
            // This is a midpoint step: move half a step, settle, sample again, then take the full
            // step along the midpoint direction. Example: len 2 and wind (3,0,4) without hug give
            // d1 (0.6,0,0.8), so the midpoint sits 0.6 ahead in x and 0.8 in z.
            double mx = x + d1x * len * 0.5, mz = z + d1z * len * 0.5;
            double my = ground.settle(mx, mz, y + d1y * len * 0.5);
            field.wind(mx, mz, my, w);
            double m2 = hug ? magH(w) : mag3(w);
            double dx = m2 > EPS ? w[0] / m2 : d1x;
            double dy = hug ? 0 : (m2 > EPS ? w[1] / m2 : d1y);
            double dz = m2 > EPS ? w[2] / m2 : d1z;
            // The direction is zero only when both samples are calm and no earlier direction
            // exists. The point then repeats with arc unchanged, so the array stays full.
            if (dx == 0 && dy == 0 && dz == 0)
            {
                field.wind(x, z, y, w);
                pts[i] = new Point(x, y, z, (float) magH(w), (float) w[3], arc);
                continue;
            }
            x += dx * len;
            z += dz * len;
            y = ground.settle(x, z, y + dy * len);
            // The arc grows by len even when settle changes the height, so it is a nominal path
            // length rather than the true 3D distance.
            arc += (float) len;
            lastDx = dx; lastDy = dy; lastDz = dz;
            // The field is sampled again at the new spot so the stored speed and gust belong to
            // it.
            field.wind(x, z, y, w);
            pts[i] = new Point(x, y, z, (float) magH(w), (float) w[3], arc);
        }
        return pts;
    }

    /**
     * Works like trace, but the field also takes time. Each step lasts dt = len /
     * speedToBps(horizontal speed), with the rate floored at 0.001, and the midpoint is sampled at
     * t + dt/2. Example: len 1 with a rate of 4 gives dt 0.25.
     */
    public static Point[] tracePath(double sx, double sy, double sz, TimeField field, float t0,
                                    int steps, double stepLen, Ground ground,
                                    DoubleUnaryOperator speedToBps)
    {
        int n = Math.max(1, Math.min(512, steps));
        double len = Math.max(0.001, stepLen);
        boolean hug = ground.hugs();
        Point[] pts = new Point[n + 1];
        double[] w = new double[4];
        double x = sx, z = sz, y = ground.settle(x, z, sy);
        float t = t0, arc = 0f;
        field.wind(x, z, y, t, w);
        pts[0] = new Point(x, y, z, (float) magH(w), (float) w[3], arc);
        double lastDx = 0, lastDy = 0, lastDz = 0;
        for (int i = 1; i <= n; i++)
        {
            field.wind(x, z, y, t, w);
            double m1 = hug ? magH(w) : mag3(w);
            // dt is taken from the speed at the start of the step.
            float dt = (float) (len / Math.max(0.001, speedToBps.applyAsDouble(magH(w))));
            double d1x = m1 > EPS ? w[0] / m1 : lastDx;
            double d1y = hug ? 0 : (m1 > EPS ? w[1] / m1 : lastDy);
            double d1z = m1 > EPS ? w[2] / m1 : lastDz;
            double mx = x + d1x * len * 0.5, mz = z + d1z * len * 0.5;
            double my = ground.settle(mx, mz, y + d1y * len * 0.5);
            field.wind(mx, mz, my, t + dt * 0.5f, w);
            double m2 = hug ? magH(w) : mag3(w);
            double dx = m2 > EPS ? w[0] / m2 : d1x;
            double dy = hug ? 0 : (m2 > EPS ? w[1] / m2 : d1y);
            double dz = m2 > EPS ? w[2] / m2 : d1z;
            if (dx == 0 && dy == 0 && dz == 0)
            {
                // Time advances even while stalled, so a changing field can set the line moving
                // again on a later step.
                t += dt;
                field.wind(x, z, y, t, w);
                pts[i] = new Point(x, y, z, (float) magH(w), (float) w[3], arc);
                continue;
            }
            x += dx * len;
            z += dz * len;
            y = ground.settle(x, z, y + dy * len);
            arc += (float) len;
            t += dt;
            lastDx = dx; lastDy = dy; lastDz = dz;
            field.wind(x, z, y, t, w);
            pts[i] = new Point(x, y, z, (float) magH(w), (float) w[3], arc);
        }
        return pts;
    }

    /**
     * Example: magnitude 0.875 gives (0.875 - 0.15) / 1.45 = 0.5. Values outside the range are
     * clamped.
     */
    public static float speedNorm(float magnitude)
    {
        return clamp01((magnitude - CALM_MAG) / (STORM_MAG - CALM_MAG));
    }

    /**
     * This is a two-segment blend: CALM to BREEZE over 0 to 0.5, then BREEZE to STORM over 0.5 to
     * 1. Example: norm 0.25 gives u 0.5, which is (0.175, 0.65, 0.675).
     */
    public static float[] ramp(float norm)
    {
        float t = clamp01(norm);
        float[] a, b;
        float u;
        if (t < 0.5f) { a = CALM; b = BREEZE; u = t * 2f; }
        else { a = BREEZE; b = STORM; u = (t - 0.5f) * 2f; }
        return new float[]{mix(a[0], b[0], u), mix(a[1], b[1], u), mix(a[2], b[2], u)};
    }

    public static float dashSpeed(float speedNorm)
    {
        return mix(DASH_SPEED_MIN, DASH_SPEED_MAX, clamp01(speedNorm));
    }

    /**
     * An amount of 1 gives white, and 0 leaves rgb unchanged.
     */
    public static float[] whiten(float[] rgb, float amount)
    {
        float t = clamp01(amount);
        return new float[]{mix(rgb[0], 1f, t), mix(rgb[1], 1f, t), mix(rgb[2], 1f, t)};
    }

    /**
     * p is the phase along a wave that moves with time, and dd is the distance to the nearest
     * crest, in 0 to 0.5. Intensity falls from 1 at the crest to 0 at half the band width and is
     * smoothstepped. Example: wl 4, arc 5, time 0 and band 1 give dd 0.25 and v 0.5, hence 0.5.
     */
    public static float dash(float arc, float time, float wavelength, float speed, float bandFrac)
    {
        float wl = Math.max(0.001f, wavelength);
        float p = frac(arc / wl - time * speed);
        float dd = Math.min(p, 1f - p);
        float half = 0.5f * clamp01(bandFrac);
        if (half <= 0f) return 0f;
        float v = 1f - dd / half;
        if (v < 0f) return 0f;
        return v * v * (3f - 2f * v);
    }

    /**
     * Uniform Catmull-Rom on one coordinate: alpha 0 gives p1 and alpha 1 gives p2.
     */
    public static double catmullRom(double p0, double p1, double p2, double p3, double alpha)
    {
        double t2 = alpha * alpha, t3 = t2 * alpha;
        return 0.5 * ((2 * p1) + (-p0 + p2) * alpha
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    /**
     * Marks repeat every spacing units and shift with travel. Only the first duty fraction of each
     * period is lit, as a triangle peaking at the crest fraction and then smoothed. Example:
     * spacing 10, duty 0.5, crest 0.25 and arc - travel 2.5 give u 0.5 and v 0.667.
     */
    public static float flowMark(float arc, float travel, float spacing, float duty, float crest)
    {
        float sp = Math.max(0.001f, spacing);
        float d = clamp01(duty);
        if (d <= 0f) return 0f;
        float q = frac((arc - travel) / sp);
        if (q >= d) return 0f;
        float u = q / d;
        // Clamping the crest keeps both divisors below nonzero.
        float c = Math.min(Math.max(crest, 0.001f), 0.999f);
        float v = u < c ? u / c : (1f - u) / (1f - c);
        return v * v * (3f - 2f * v);
    }

    /**
     * The horizontal magnitude ignores w[1] and the gust in w[3].
     */
    static double magH(double[] w) { return Math.sqrt(w[0] * w[0] + w[2] * w[2]); }
    static double mag3(double[] w) { return Math.sqrt(w[0] * w[0] + w[1] * w[1] + w[2] * w[2]); }

    static float mix(float a, float b, float t) { return a + (b - a) * t; }

    static float clamp01(float v) { return v < 0f ? 0f : (v > 1f ? 1f : v); }

    /**
     * The result lies in [0,1) for finite input, including negative input: frac(-0.25) = 0.75.
     */
    static float frac(float v) { return v - (float) Math.floor(v); }

    public static final class Point
    {
        public final double x, y, z;
        /**
         * speed is the horizontal magnitude at the point, gust comes from w[3], and arc is the
         * nominal length travelled so far.
         */
        public final float speed, gust, arc;

        Point(double x, double y, double z, float speed, float gust, float arc)
        {
            this.x = x; this.y = y; this.z = z;
            this.speed = speed; this.gust = gust; this.arc = arc;
        }
    }

    public static float[] layers(boolean multi)
    {
        // The clone keeps callers from altering the shared arrays.
        return (multi ? LAYERS_MULTI : LAYERS_SINGLE).clone();
    }

    public static float[] layersForShape(int shape)
    {
        switch (shape)
        {
            case WindVizConfig.SHAPE_VOLUME: return LAYERS_VOLUME.clone();
            case WindVizConfig.SHAPE_LAYERS: return LAYERS_MULTI.clone();
            // Any unknown shape falls back to the single layer.
            default:                         return LAYERS_SINGLE.clone();
        }
    }

    public static float[] layersForShape(int shape, int density)
    {
        float[] base = layersForShape(shape);
        // Density is clamped to 1..3, and d-1 evenly spaced values are inserted between
        // neighbours. Example: LAYERS_MULTI with d 2 gives {4,8,12,18,24,32,40}.
        int d = Math.max(1, Math.min(3, density));
        if (d == 1 || base.length < 2) return base;
        float[] out = new float[(base.length - 1) * d + 1];
        for (int i = 0; i < base.length - 1; i++)
        {
            for (int k = 0; k < d; k++)
                out[i * d + k] = base[i] + (base[i + 1] - base[i]) * k / (float) d;
        }
        out[out.length - 1] = base[base.length - 1];
        return out;
    }

    // Grid offsets (dx, dz) spaced by 'spacing' that fall inside a disc of radius 'extent'.
    public static int[][] lattice(int extent, int spacing)
    {
        // A negative extent gives the single offset (0,0). The grid starts at -ext, so the origin
        // is included only when spacing divides ext. Example: extent 8 and spacing 8 keep the
        // centre and four axis points, while the corners at 128 exceed 64.
        int ext = Math.max(0, extent);
        int step = Math.max(1, spacing);
        // long arithmetic keeps the squares from overflowing for large extents.
        long r2 = (long) ext * ext;
        List<int[]> out = new ArrayList<>();
        for (int dz = -ext; dz <= ext; dz += step)
        {
            for (int dx = -ext; dx <= ext; dx += step)
            {
                if ((long) dx * dx + (long) dz * dz <= r2) out.add(new int[]{dx, dz});
            }
        }
        return out.toArray(new int[0][]);
    }
}
