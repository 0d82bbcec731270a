// Stand-in for Minecraft (no registry serves it): a block's single state (no properties), carrying its facts.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final FluidState fluid;
    private final int lightEmission;
    private final boolean solidRender;
    private final boolean collides;
    private final Set<TagKey<Block>> tags;
    private final Map<Property<?>, Object> values;

    /** Stand-in plumbing: made by {@link Block}, once per block and set of property values. */
    public BlockState(Block block, FluidState fluid, int lightEmission, boolean solidRender, boolean collides,
                      Set<TagKey<Block>> tags, Map<Property<?>, Object> values) {
        this.block = block;
        this.fluid = fluid;
        this.lightEmission = lightEmission;
        this.solidRender = solidRender;
        this.collides = collides;
        this.tags = tags;
        this.values = Map.copyOf(values);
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

    /** Where the block's model is drawn relative to its position: the host offsets no block. */
    public Vec3 getOffset(BlockPos pos) { return new Vec3(0, 0, 0); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Property<T> property) {
        Object v = values.get(property);
        if (v == null) throw new IllegalArgumentException(block + " has no property " + property);
        return (T) v;
    }

    /** The state of the same block with one property changed. */
    public <T> BlockState setValue(Property<T> property, T value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException(block + " has no property " + property);
        Map<Property<?>, Object> changed = new HashMap<>(values);
        changed.put(property, value);
        return block.stateWith(changed);
    }

    /** Stand-in plumbing: the state's property values. */
    public Map<Property<?>, Object> values() { return values; }

    @Override public String toString() { return values.isEmpty() ? block.toString() : block + "" + values; }
}
