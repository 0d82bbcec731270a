// Stand-in for Minecraft (no registry serves it): a standing banner; its rotation segment, the one property the mod reads.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public final class BannerBlock {
    private BannerBlock() {}

    public static final Property<Integer> ROTATION = BlockStateProperties.ROTATION_16;
}
