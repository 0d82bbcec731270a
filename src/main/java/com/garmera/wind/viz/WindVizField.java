/*
 * Builds the four-slot velocity sample that the streamline tracers read. The horizontal direction
 * comes from WindField, biased by WindFlowField and renormalised. The horizontal magnitude is
 * scaled by the altitude factor, the global strength and flow5[0]. The vertical speed is an up
 * term minus a damped down term from flow5, weakened with height above ground. out[3] receives the
 * gust. flow5 is caller scratch that sample3D overwrites on every call.
 */
package com.garmera.wind.viz;

import com.garmera.engine.util.GroundHeights;
import com.garmera.wind.WindControl;
import com.garmera.wind.WindField;
import com.garmera.wind.WindFlowField;

public final class WindVizField
{
    private WindVizField() {}

    private static final double EPS = 1e-6;
    private static final double BACK_DOWN = 0.15;

    private static final double UPDRAFT_DECAY = 12.0;

    /**
     * The factor is 1/(1 + h/12): h 0 gives 1 and h 12 gives 0.5; negative heights count as 0.
     */
    static double updraftDecay(double hAG)
    {
        double h = hAG < 0 ? 0 : hAG;
        return 1.0 / (1.0 + h / UPDRAFT_DECAY);
    }

    public static void wind(double x, double z, double y, float t, float rain,
                            double[] out, float[] flow5)
    {
        WindField.Wind w = WindField.sampleAtY((float) x, (float) z, (float) y, t, rain);
        int groundY = GroundHeights.at((int) Math.floor(x), (int) Math.floor(z));
        boolean haveGround = groundY != Integer.MIN_VALUE;
        // When ground is known, the height above it is at least 0.5.
        float hAG = haveGround ? Math.max((float) y - groundY, 0.5f) : 0f;
        float alt = WindField.altitudeIRL((float) y, groundY, 0f);
        float strength = WindControl.strength();
        double dx = w.vx(), dz = w.vz();
        double sp = Math.sqrt(dx * dx + dz * dz);
        double nx = sp > EPS ? dx / sp : 0, nz = sp > EPS ? dz / sp : 0;
        WindFlowField.INSTANCE.sample3D((float) x, (float) z, flow5);
        // The flow bias is added to the unit direction and renormalised. If the sum nearly
        // cancels, the unbiased unit direction is kept.
        double bx = nx + flow5[1], bz = nz + flow5[2];
        double bl = Math.sqrt(bx * bx + bz * bz);
        if (bl > EPS) { nx = bx / bl; nz = bz / bl; }
        float gust = Math.max(w.gust(), WindControl.gustFloor());

        double magH = sp * alt * strength * flow5[0];
        out[0] = nx * magH;
        out[2] = nz * magH;
        double vy = 0;
        double shelter = flow5[0];
        double decay = haveGround ? updraftDecay(hAG) : 1.0;
        vy += flow5[3] * strength * shelter * decay;
        // The downward term is damped to 0.15 of the upward weighting.
        vy -= flow5[4] * strength * shelter * decay * BACK_DOWN;
        out[1] = vy;
        out[3] = gust;
    }
}
