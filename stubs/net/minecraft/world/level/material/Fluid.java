// Stand-in for Minecraft (no registry serves it): a fluid type, its tags and its one fluid state.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public final class Fluid {
    private final String id;
    final Set<TagKey<Fluid>> tags;
    private final FluidState state;

    Fluid(String id, Set<TagKey<Fluid>> tags) {
        this.id = id;
        this.tags = tags;
        this.state = new FluidState(this);
    }

    public FluidState defaultFluidState() { return state; }

    @Override public String toString() { return id; }
}
