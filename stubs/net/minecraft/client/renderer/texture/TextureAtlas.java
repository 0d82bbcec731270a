// Stand-in for Minecraft (no registry serves it): the stitched texture atlases, by location.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class TextureAtlas {
    private TextureAtlas() {}

    /** The atlas of block textures. */
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
}
