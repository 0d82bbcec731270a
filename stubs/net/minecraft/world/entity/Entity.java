// Stand-in for Minecraft (no registry serves it): an entity's level, position and yaw, set by the host.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private volatile double x, y, z;
    private volatile Vec3 deltaMovement = new Vec3(0, 0, 0);
    private volatile float yRot;
    private volatile Level level;

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Host side: moves the entity, and its movement this tick is the step taken. */
    public void moveTo(double x, double y, double z) {
        deltaMovement = new Vec3(x - this.x, y - this.y, z - this.z);
        setPos(x, y, z);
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

    public int getId() { return id; }

    public Vec3 getDeltaMovement() { return deltaMovement; }

    /** Width of the collision box; a player's. */
    public float getBbWidth() { return 0.6f; }

    /** The collision box: the width around the feet, up to the eyes' height plus a little. */
    public AABB getBoundingBox() {
        double h = getBbWidth() / 2;
        return new AABB(x - h, y, z - h, x + h, y + Math.max(getEyeHeight() + 0.18, 0.2), z + h);
    }

    /** True when the block at the feet holds water. */
    public boolean isInWater() {
        Level l = level;
        return l != null && l.getBlockState(BlockPos.containing(x, y, z)).getFluidState().is(FluidTags.WATER);
    }

    /** Height of the eyes above the feet; none for a plain entity. */
    public float getEyeHeight() { return 0f; }

    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }

    /** True when the block at the eyes holds water. */
    public boolean isUnderWater() {
        Level l = level;
        return l != null && l.getBlockState(BlockPos.containing(x, y + getEyeHeight(), z)).getFluidState().is(FluidTags.WATER);
    }
}
