// Stand-in for Minecraft (no registry serves it): a particle type that is its own options (no parameters).
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType() {}

    @Override
    public SimpleParticleType getType() { return this; }
}
