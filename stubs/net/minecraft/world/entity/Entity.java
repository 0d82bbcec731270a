// Stand-in for Minecraft (no registry serves it): an entity's position, set by the host.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class Entity {
    private volatile double x, y, z;
    private final double eyeHeight;

    /** Host side: the eye's height above the entity's feet. */
    protected Entity(double eyeHeight) { this.eyeHeight = eyeHeight; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }

    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Vec3 getEyePosition() { return new Vec3(x, y + eyeHeight, z); }
}
