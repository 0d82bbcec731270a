package com.garmera.dust;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The billboard grain particle type (id + factory registered on the client). */
public final class DustParticles {
  private DustParticles() {}

  /** Wind-ridden sand grain. */
  public static final SimpleParticleType SAND_GRAIN = FabricParticleTypes.simple();

  /** Registers the particle type in the particle type registry. */
  public static void registerTypes() {
    // Registered as plunderdust:sand_grain. The same SAND_GRAIN instance is bound to the provider
    // in registerFactories.
    Registry.register(
        BuiltInRegistries.PARTICLE_TYPE,
        Identifier.fromNamespaceAndPath("plunderdust", "sand_grain"),
        SAND_GRAIN);
  }

  /** Client half: binds the grain provider to the particle type. */
  public static void registerFactories() {
    // Each grain the factory creates draws its sprite from the provided sprite set.
    ParticleProviderRegistry.getInstance().register(SAND_GRAIN, PlunderDustParticle.Factory::new);
  }
}
