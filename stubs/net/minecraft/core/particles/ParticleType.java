// Stand-in for Minecraft (no registry serves it): a particle type, the key providers are registered under.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    protected ParticleType() {}
}
