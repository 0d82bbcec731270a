// Stand-in for Minecraft (no registry serves it): a plant block (grass, flowers, saplings, ...): no light, not solid, no collision.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;

public class VegetationBlock extends Block {
    VegetationBlock(Identifier id, Map<Property<?>, Object> defaults) {
        super(id, Fluids.EMPTY, 0, false, false, Set.of(), defaults);
    }
}
