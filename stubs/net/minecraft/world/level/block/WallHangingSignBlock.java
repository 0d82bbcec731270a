// Stand-in for Minecraft (no registry serves it): a sign hanging from a wall bracket; the way it faces, the one property the mod reads.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public final class WallHangingSignBlock {
    private WallHangingSignBlock() {}

    public static final Property<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
}
