// Stand-in for Minecraft (no registry serves it): a block type and its states, one per set of property values (facts in Blocks).
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;

public class Block {
    private final Identifier id;
    private final Fluid fluid;
    private final int lightEmission;
    private final boolean solidRender, collides;
    private final Set<TagKey<Block>> tags;
    private final Map<Map<Property<?>, Object>, BlockState> states = new ConcurrentHashMap<>();
    private final BlockState state;

    Block(Identifier id, Fluid fluid, int lightEmission, boolean solidRender, boolean collides,
          Set<TagKey<Block>> tags, Map<Property<?>, Object> defaults) {
        this.id = id;
        this.fluid = fluid;
        this.lightEmission = lightEmission;
        this.solidRender = solidRender;
        this.collides = collides;
        this.tags = tags;
        this.state = stateWith(defaults);
    }

    public BlockState defaultBlockState() { return state; }

    /** Stand-in plumbing: the block's id. */
    public Identifier id() { return id; }

    /** Stand-in plumbing: the one state with these property values. */
    public BlockState stateWith(Map<Property<?>, Object> values) {
        return states.computeIfAbsent(Map.copyOf(values), v ->
                new BlockState(this, fluid.defaultFluidState(), lightEmission, solidRender, collides, tags, v));
    }

    @Override public String toString() { return id.toString(); }
}
