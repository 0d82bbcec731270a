// Stand-in for Minecraft (no registry serves it): the block-state properties the mod reads.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    private BlockStateProperties() {}

    public static final Property<Boolean> LIT = new Property<>("lit");
    /** Leaves: steps to the nearest log, 1..7. */
    public static final Property<Integer> DISTANCE = new Property<>("distance");
    /** Crops: growth stage 0..7. */
    public static final Property<Integer> AGE_7 = new Property<>("age");
    /** Standing signs and banners: one of 16 rotation segments. */
    public static final Property<Integer> ROTATION_16 = new Property<>("rotation");
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing");
    /** Two-block plants: the lower or upper half. */
    public static final Property<DoubleBlockHalf> DOUBLE_BLOCK_HALF = new Property<>("half");
}
