// Stand-in for Minecraft (no registry serves it): a particle's position, motion and life; the particle engine ticks it.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;

public abstract class Particle {
    /** Downward speed added per tick for each unit of {@link #gravity}, in blocks per tick. */
    private static final double GRAVITY_STEP = 0.04;

    protected final ClientLevel level;
    protected final RandomSource random = RandomSource.create();
    protected double xo, yo, zo;
    protected double x, y, z;
    protected double xd, yd, zd;
    protected boolean onGround;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float bbWidth, bbHeight;
    private boolean removed;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = this.xo = x;
        this.y = this.yo = y;
        this.z = this.zo = z;
    }

    public void setParticleSpeed(double vx, double vy, double vz) {
        this.xd = vx;
        this.yd = vy;
        this.zd = vz;
    }

    protected void setSize(float width, float height) {
        this.bbWidth = width;
        this.bbHeight = height;
    }

    /** Ages the particle out at its lifetime, else falls by its gravity and moves with drag. */
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }
        this.yd -= GRAVITY_STEP * this.gravity;
        this.move(this.xd, this.yd, this.zd);
        this.xd *= this.friction;
        this.yd *= this.friction;
        this.zd *= this.friction;
    }

    /**
     * Moves a point axis by axis (Y first); an axis whose step ends inside a colliding block stops at
     * the block face and loses its speed. Landing on a block sets {@link #onGround}.
     */
    public void move(double dx, double dy, double dz) {
        double ny = this.y + dy;
        if (solid(this.x, ny, this.z)) {
            ny = dy < 0 ? Math.floor(ny) + 1.0 : Math.floor(ny) - 1.0E-4;
            this.yd = 0;
        }
        this.onGround = dy < 0 && ny != this.y + dy;
        this.y = ny;
        double nx = this.x + dx;
        if (solid(nx, this.y, this.z)) {
            nx = dx < 0 ? Math.floor(nx) + 1.0 : Math.floor(nx) - 1.0E-4;
            this.xd = 0;
        }
        this.x = nx;
        double nz = this.z + dz;
        if (solid(this.x, this.y, nz)) {
            nz = dz < 0 ? Math.floor(nz) + 1.0 : Math.floor(nz) - 1.0E-4;
            this.zd = 0;
        }
        this.z = nz;
    }

    private boolean solid(double px, double py, double pz) {
        return this.level.getBlockState(new BlockPos((int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz)))
                .blocksMotion();
    }

    public void remove() { this.removed = true; }

    public boolean isAlive() { return !this.removed; }
}
