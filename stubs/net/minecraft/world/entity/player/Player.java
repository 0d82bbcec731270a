// Stand-in for Minecraft (no registry serves it): a player entity.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public class Player extends Entity {
    @Override
    public float getEyeHeight() { return 1.62f; }

    /** What the main hand holds: the host's player holds nothing. */
    public ItemStack getMainHandItem() { return ItemStack.EMPTY; }
}
