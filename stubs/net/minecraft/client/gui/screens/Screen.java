// Stand-in for Minecraft (no registry serves it): an open menu or screen; the HUD reads only whether one is open.
package net.minecraft.client.gui.screens;

public abstract class Screen {
}
