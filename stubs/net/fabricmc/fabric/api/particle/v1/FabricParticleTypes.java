// Stand-in for Fabric API (no registry serves it): makes particle types for mods to register.
package net.fabricmc.fabric.api.particle.v1;

import net.minecraft.core.particles.SimpleParticleType;

public final class FabricParticleTypes {
    private FabricParticleTypes() {}

    public static SimpleParticleType simple() { return new SimpleParticleType(); }
}
