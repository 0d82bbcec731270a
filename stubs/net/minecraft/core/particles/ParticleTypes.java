// Stand-in for Minecraft (no registry serves it): the vanilla particle types the mod spawns, registered by id.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    private ParticleTypes() {}

    /**
     * Unlike Minecraft's particle types, these carry no codec, stream codec or override-limiter
     * flag.
     */
    public static final ParticleType<ColorParticleOption> TINTED_LEAVES =
            register("tinted_leaves", new ParticleType<ColorParticleOption>() {});
    public static final SimpleParticleType CHERRY_LEAVES = register("cherry_leaves", new SimpleParticleType());
    public static final SimpleParticleType PALE_OAK_LEAVES = register("pale_oak_leaves", new SimpleParticleType());
    public static final SimpleParticleType SNOWFLAKE = register("snowflake", new SimpleParticleType());
    public static final SimpleParticleType WHITE_ASH = register("white_ash", new SimpleParticleType());
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager", new SimpleParticleType());

    private static <T extends ParticleType<?>> T register(String path, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, Identifier.withDefaultNamespace(path), type);
    }
}
