// Stand-in for Minecraft (no registry serves it): the fluids and the tags they are in.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = new Fluid("minecraft:empty", Set.of());
    public static final Fluid WATER = new Fluid("minecraft:water", Set.of(FluidTags.WATER));
    public static final Fluid LAVA = new Fluid("minecraft:lava", Set.of(FluidTags.LAVA));
}
