package com.garmera.wind;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.fabricmc.fabric.api.particle.v1.FabricParticleTypes;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * The wind debris particle types: one per {@link DebrisKind} ({@code windlink:blade}, ...) and the
 * plain {@link #GRASS_FLECK}. Grass kinds and the fleck are {@link PlunderGrassParticle}s, wheat
 * kinds {@link PlunderWheatParticle}s.
 */
public final class PlunderWindParticles {
    private PlunderWindParticles() {}

    private static final Map<DebrisKind, SimpleParticleType> BY_KIND = new EnumMap<>(DebrisKind.class);

    static {
        for (DebrisKind kind : DebrisKind.values()) BY_KIND.put(kind, FabricParticleTypes.simple());
    }

    /** The fallback grass piece, a blade-shaped fleck. */
    public static final SimpleParticleType GRASS_FLECK = FabricParticleTypes.simple();

    /** The particle type of a debris kind. */
    public static SimpleParticleType typeOf(DebrisKind kind) {
        return BY_KIND.get(kind);
    }

    /** Registers the types under {@code windlink:<kind>} and binds their providers. */
    public static void register() {
        for (DebrisKind kind : DebrisKind.values()) {
            Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                    Identifier.fromNamespaceAndPath("windlink", kind.name().toLowerCase(Locale.ROOT)), typeOf(kind));
        }
        Registry.register(BuiltInRegistries.PARTICLE_TYPE,
                Identifier.fromNamespaceAndPath("windlink", "grass_fleck"), GRASS_FLECK);

        ParticleProviderRegistry providers = ParticleProviderRegistry.getInstance();
        for (DebrisKind kind : DebrisKind.values()) {
            if (isWheat(kind)) {
                providers.register(typeOf(kind), sprites -> new PlunderWheatParticle.Factory(sprites, kind));
            } else {
                providers.register(typeOf(kind), sprites -> new PlunderGrassParticle.Factory(sprites, kind));
            }
        }
        providers.register(GRASS_FLECK, sprites -> new PlunderGrassParticle.Factory(sprites, DebrisKind.BLADE));
    }

    /** Chaff, straw and grain come off wheat; the rest off grass. */
    static boolean isWheat(DebrisKind kind) {
        return kind == DebrisKind.CHAFF || kind == DebrisKind.STRAW || kind == DebrisKind.GRAIN;
    }
}
