// Stand-in for Minecraft (no registry serves it): the fluid held by a block state.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public final class FluidState {
    private final Fluid fluid;

    FluidState(Fluid fluid) { this.fluid = fluid; }

    public boolean is(TagKey<Fluid> tag) { return fluid.tags.contains(tag); }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }

    @Override public String toString() { return fluid.toString(); }
}
