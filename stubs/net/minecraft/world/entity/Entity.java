// Stand-in for Minecraft (no registry serves it): an entity's level, position and yaw, set by the host.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private volatile double x, y, z;
    private volatile float yRot;
    private volatile Level level;

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Host side: the level the entity is in. */
    public void setLevel(Level level) { this.level = level; }

    /** Host side: the yaw in degrees (0 faces south, +Z). */
    public void setYRot(float yRot) { this.yRot = yRot; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    /** The block holding the entity's feet. */
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }

    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public float getYRot() { return yRot; }

    /** Height of the eyes above the feet; none for a plain entity. */
    public float getEyeHeight() { return 0f; }

    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    /** True when the block at the eyes holds water. */
    public boolean isUnderWater() {
        Level l = level;
        return l != null && l.getBlockState(BlockPos.containing(x, y + getEyeHeight(), z)).getFluidState().is(FluidTags.WATER);
    }
}
