// Stand-in for Minecraft (no registry serves it): the built-in registries the mod reads.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** Filled by Blocks. */
    public static final Registry<Block> BLOCK = new Registry<>();

    /** Filled by ParticleTypes and the mods' particle registration. */
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>();
}
