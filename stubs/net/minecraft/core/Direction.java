// Stand-in for Minecraft (no registry serves it): the four horizontal directions (south is +Z).
package net.minecraft.core;

public enum Direction {
    NORTH(0, -1, 180f),
    SOUTH(0, 1, 0f),
    WEST(-1, 0, 90f),
    EAST(1, 0, 270f);

    private final int stepX, stepZ;
    private final float yRot;

    Direction(int stepX, int stepZ, float yRot) {
        this.stepX = stepX;
        this.stepZ = stepZ;
        this.yRot = yRot;
    }

    public int getStepX() { return stepX; }

    public int getStepZ() { return stepZ; }

    /** Yaw in degrees of a thing facing this way (0 = south, 90 = west). */
    public float toYRot() { return yRot; }
}
