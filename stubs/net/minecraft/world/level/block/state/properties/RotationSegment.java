// Stand-in for Minecraft (no registry serves it): the 16 rotation segments of standing signs and banners.
package net.minecraft.world.level.block.state.properties;

public final class RotationSegment {
    private RotationSegment() {}

    /** Segment 0..15 to degrees of yaw, 22.5 each. */
    public static float convertToDegrees(int segment) { return segment * 22.5f; }
}
