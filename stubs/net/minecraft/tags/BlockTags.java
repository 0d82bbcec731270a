// Stand-in for Minecraft (no registry serves it): block tags; members are listed in Blocks.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> LEAVES = new TagKey<>("block", "minecraft:leaves");
}
