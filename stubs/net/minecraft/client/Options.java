// Stand-in for Minecraft (no registry serves it): the game options the mod reads.
package net.minecraft.client;

public class Options {
    /** F1: the HUD is hidden. */
    public boolean hideGui;
}
