// Stand-in for Minecraft (no registry serves it): the block-state properties the mod reads.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    private BlockStateProperties() {}

    public static final Property<Boolean> LIT = new Property<>("lit");
}
