// Stand-in for Minecraft (no registry serves it): the pixels of one sprite, by name.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class SpriteContents {
    private final Identifier name;
    private final int width, height;
    private final int[] argb;

    /** Host side: {@code argb} holds width x height pixels, row by row, as 0xAARRGGBB. */
    public SpriteContents(Identifier name, int width, int height, int[] argb) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.argb = argb;
    }

    public Identifier name() { return name; }

    public int width() { return width; }

    public int height() { return height; }

    /** True when the pixel at (x, y) of the frame has no alpha; the host's sprites have one frame. */
    public boolean isTransparent(int frame, int x, int y) { return argb[y * width + x] >>> 24 == 0; }
}
