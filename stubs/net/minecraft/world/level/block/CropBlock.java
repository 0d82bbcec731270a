// Stand-in for Minecraft (no registry serves it): a crop block, its growth stage held in its state (age 0..7).
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;

public class CropBlock extends Block {
    CropBlock(Identifier id) {
        super(id, Fluids.EMPTY, 0, false, false, Set.of(), Map.of(BlockStateProperties.AGE_7, 0));
    }

    public int getAge(BlockState state) { return state.getValue(BlockStateProperties.AGE_7); }

    public int getMaxAge() { return 7; }
}
