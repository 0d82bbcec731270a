// Stand-in for Minecraft (no registry serves it): an immutable point or vector.
package net.minecraft.world.phys;

public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double length() { return Math.sqrt(x * x + y * y + z * z); }

    @Override public String toString() { return "(" + x + ", " + y + ", " + z + ")"; }
}
