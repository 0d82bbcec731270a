package com.garmera.waves;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** Registers the "splash_drop" particle type plus its particle provider. */
public final class PlunderWavesParticles {
    private PlunderWavesParticles() {}

    /**
     * Single shared instance: the same object is registered by registerTypes, bound to the provider
     * by registerFactories, and WaterRipples spawns with it.
     */
    public static final SimpleParticleType SPLASH_DROP = FabricParticleTypes.simple();

    /** Register the particle type in the common Registry. */
    public static void registerTypes() {
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("plunderwaves", "splash_drop"),
                SPLASH_DROP);
    }

    /** Register the particle provider (client only). */
    public static void registerFactories() {
        // Client-side binding of the provider to SPLASH_DROP; each spawned splash drop is built
        // through WaterSplashParticle.Factory.
        ParticleProviderRegistry.getInstance().register(SPLASH_DROP, WaterSplashParticle.Factory::new);
    }
}
