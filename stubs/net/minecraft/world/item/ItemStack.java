// Stand-in for Minecraft (no registry serves it): what a hand holds; the host's hands hold nothing.
package net.minecraft.world.item;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();

    private ItemStack() {}

    public boolean isEmpty() { return this == EMPTY; }
}
