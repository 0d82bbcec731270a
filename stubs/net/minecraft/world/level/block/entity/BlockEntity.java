// Stand-in for Minecraft (no registry serves it): a block's extra data, where it sits and in which level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final Level level;
    private final BlockPos pos;

    public BlockEntity(Level level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public Level getLevel() { return level; }

    public BlockPos getBlockPos() { return pos; }

    /** The state of the block it belongs to, read from the level. */
    public BlockState getBlockState() { return level.getBlockState(pos); }
}
