// Stand-in for Minecraft (no registry serves it): a sprite of the particle atlas, known by its texture id.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class TextureAtlasSprite {
    private final Identifier name;

    /** Host side: made by the particle sprite loading from a particle definition's texture list. */
    public TextureAtlasSprite(Identifier name) { this.name = name; }

    @Override public String toString() { return name.toString(); }
}
