// Stand-in for Minecraft (no registry serves it): the client's particle engine. It makes particles through the
// registered providers (the host's own for its leaf particles, the mods' through Fabric's registry), keeps the live
// ones, ticks them and drops the removed.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

public class ParticleEngine {
    private final Map<ParticleType<?>, ParticleProvider<?>> hostProviders = new ConcurrentHashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    public ParticleEngine() {
        hostProviders.put(ParticleTypes.TINTED_LEAVES, leaves("tinted_leaves"));
        hostProviders.put(ParticleTypes.CHERRY_LEAVES, leaves("cherry_leaves"));
        hostProviders.put(ParticleTypes.PALE_OAK_LEAVES, leaves("pale_oak_leaves"));
    }

    /** The host's leaf provider: a falling leaf, coloured by the options' colour when they carry one. */
    private static ParticleProvider<ParticleOptions> leaves(String name) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(Identifier.withDefaultNamespace(name));
        return (options, level, x, y, z, vx, vy, vz, random) -> {
            FallingLeavesParticle p = new FallingLeavesParticle(level, x, y, z, sprite);
            if (options instanceof ColorParticleOption c) p.setColor(c.getRed(), c.getGreen(), c.getBlue());
            return p;
        };
    }

    /** Makes and adds a particle of the options' type; null when the type has no provider or no level is loaded. */
    @SuppressWarnings("unchecked")
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return null;
        ParticleProvider<ParticleOptions> provider = (ParticleProvider<ParticleOptions>) hostProviders.get(options.getType());
        if (provider == null) {
            provider = (ParticleProvider<ParticleOptions>) ParticleProviderRegistry.getInstance()
                    .provider((ParticleType<ParticleOptions>) options.getType());
        }
        if (provider == null) return null;
        Particle p = provider.createParticle(options, level, x, y, z, vx, vy, vz, random);
        if (p != null) particles.add(p);
        return p;
    }

    /** Ticks every live particle, then drops the removed ones. */
    public void tick() {
        for (Particle p : new ArrayList<>(particles)) {
            if (p.isAlive()) p.tick();
        }
        particles.removeIf(p -> !p.isAlive());
    }

    /** Host side: the live particles. */
    public List<Particle> particles() { return Collections.unmodifiableList(particles); }
}
