// Stand-in for Minecraft (no registry serves it): what a particle is spawned with; names its type.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
