// Stand-in for Minecraft's text renderer (no registry serves it): only passed through to the
// GUI draw calls, so it carries nothing.
package net.minecraft.client.gui;

public class Font {
}
