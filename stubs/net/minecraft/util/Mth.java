// Stand-in for Minecraft's math helpers (no registry serves it): the float helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static final float TWO_PI = (float) (Math.PI * 2.0);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    public static float sin(float v) { return (float) Math.sin(v); }

    public static float cos(float v) { return (float) Math.cos(v); }

    public static float sqrt(float v) { return (float) Math.sqrt(v); }

    public static int floor(float v) { return (int) Math.floor(v); }

    public static float clamp(float v, float min, float max) { return v < min ? min : Math.min(v, max); }

    /** from + t·(to − from). */
    public static float lerp(float t, float from, float to) { return from + t * (to - from); }
}
