// Stand-in for Minecraft (no registry serves it): the sprite an atlas hands out for a texture it does not hold.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class MissingTextureAtlasSprite {
    private MissingTextureAtlasSprite() {}

    private static final Identifier LOCATION = Identifier.withDefaultNamespace("missingno");

    /** The name of the missing sprite's contents. */
    public static Identifier getLocation() { return LOCATION; }
}
