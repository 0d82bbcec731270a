package com.garmera.wind;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

/**
 * The wind a loose particle rides: the field sample at its spot, raised with altitude, scaled by
 * the preset strength, sheltered and bent by the flow field. Particles ease their velocity toward
 * {@link #target} and scale the push by {@link #skyExposure}.
 */
public final class WindPush {
    private WindPush() {}

    /** Flow-field scratch: shelter, then the X/Z bend. Client thread only. */
    private static final float[] FLOW = new float[3];

    /**
     * Wind target at a point, in blocks per tick: {vx, vz, gust}. The horizontal speed is the
     * field speed × altitude × strength × flow shelter × {@code scale}, along the field direction
     * bent by the flow field; the gust is floored by the preset's gust floor and sheltered too.
     * A fresh array per call, so callers may scale it in place.
     */
    public static double[] target(double x, double y, double z, float t, float rain, double scale) {
        WindField.Wind w = WindField.sample((float) x, (float) z, t, rain);
        WindFlowField.INSTANCE.sample((float) x, (float) z, FLOW);
        double speed = Math.sqrt((double) w.vx() * w.vx() + (double) w.vz() * w.vz());
        // The bend turns the heading; calm air keeps no heading, so the bend alone moves nothing.
        double hx = speed > 1.0e-6 ? w.vx() / speed : 0.0;
        double hz = speed > 1.0e-6 ? w.vz() / speed : 0.0;
        double bx = hx + FLOW[1];
        double bz = hz + FLOW[2];
        double bl = Math.sqrt(bx * bx + bz * bz);
        if (bl > 1.0e-6) {
            hx = bx / bl;
            hz = bz / bl;
        }
        double mag = speed * WindField.altitude((float) y) * WindControl.strength() * FLOW[0] * scale;
        double gust = Math.max(w.gust(), WindControl.gustFloor()) * FLOW[0];
        return new double[]{hx * mag, hz * mag, gust};
    }

    /** How open to the sky the point is, 0..1: its sky light over the full 15. */
    public static float skyExposure(ClientLevel level, double x, double y, double z) {
        BlockPos pos = new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        return level.getBrightness(LightLayer.SKY, pos) / 15.0F;
    }
}
