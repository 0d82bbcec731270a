// Stand-in for Minecraft (no registry serves it): a block type with its one state (facts in Blocks).
package net.minecraft.world.level.block;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

public class Block {
    private final Identifier id;
    private final BlockState state;

    Block(Identifier id, Fluid fluid, int lightEmission, boolean solidRender, boolean collides,
          Set<TagKey<Block>> tags) {
        this.id = id;
        this.state = new BlockState(this, fluid.defaultFluidState(), lightEmission, solidRender, collides, tags);
    }

    public BlockState defaultBlockState() { return state; }

    @Override public String toString() { return id.toString(); }
}
