// Stand-in for Minecraft (no registry serves it): a sign's block entity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class SignBlockEntity extends BlockEntity {
    public SignBlockEntity(Level level, BlockPos pos) {
        super(level, pos);
    }
}
