// Stand-in for Minecraft (no registry serves it): a block's single state (no properties), carrying its facts.
package net.minecraft.world.level.block.state;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final FluidState fluid;
    private final int lightEmission;
    private final boolean solidRender;
    private final boolean collides;
    private final Set<TagKey<Block>> tags;

    /** Stand-in plumbing: made once per block by {@link Block}. */
    public BlockState(Block block, FluidState fluid, int lightEmission, boolean solidRender, boolean collides,
                      Set<TagKey<Block>> tags) {
        this.block = block;
        this.fluid = fluid;
        this.lightEmission = lightEmission;
        this.solidRender = solidRender;
        this.collides = collides;
        this.tags = tags;
    }

    public Block getBlock() { return block; }

    public boolean is(Block b) { return block == b; }

    public boolean is(TagKey<Block> tag) { return tags.contains(tag); }

    public boolean isAir() { return block == Blocks.AIR; }

    public FluidState getFluidState() { return fluid; }

    public int getLightEmission() { return lightEmission; }

    public boolean isSolidRender() { return solidRender; }

    public boolean blocksMotion() { return collides; }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return collides ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public boolean hasProperty(Property<?> property) { return false; }

    public <T> T getValue(Property<T> property) {
        throw new IllegalArgumentException(block + " has no property " + property);
    }

    @Override public String toString() { return block.toString(); }
}
