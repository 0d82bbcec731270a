// Stand-in for Minecraft (no registry serves it): the fluid tags; members are listed in Fluids.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;

public final class FluidTags {
    private FluidTags() {}

    public static final TagKey<Fluid> WATER = new TagKey<>("fluid", "minecraft:water");
    public static final TagKey<Fluid> LAVA = new TagKey<>("fluid", "minecraft:lava");
}
