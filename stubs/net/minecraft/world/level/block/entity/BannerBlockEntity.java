// Stand-in for Minecraft (no registry serves it): a banner's block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class BannerBlockEntity extends BlockEntity {
    public BannerBlockEntity(Level level, BlockPos pos) {
        super(level, pos);
    }
}
