// Stand-in for Minecraft (no registry serves it): a sprite of an atlas: a particle sprite known by
// its texture id, or a block sprite with its contents and UV rect.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public final class TextureAtlasSprite {
    private final Identifier name;
    private final Identifier atlas;
    private final SpriteContents contents;
    private final float u0, u1, v0, v1;

    /** Host side: made by the particle sprite loading from a particle definition's texture list. */
    public TextureAtlasSprite(Identifier name) { this(name, null, null, 0f, 1f, 0f, 1f); }

    /** Host side: made by the atlas stitching, at the UV rect (u0..u1, v0..v1) of {@code atlas}. */
    public TextureAtlasSprite(Identifier atlas, SpriteContents contents, float u0, float u1, float v0, float v1) {
        this(contents.name(), atlas, contents, u0, u1, v0, v1);
    }

    private TextureAtlasSprite(Identifier name, Identifier atlas, SpriteContents contents,
                               float u0, float u1, float v0, float v1) {
        this.name = name;
        this.atlas = atlas;
        this.contents = contents;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public SpriteContents contents() { return contents; }

    public Identifier atlasLocation() { return atlas; }

    public float getU0() { return u0; }
    public float getU1() { return u1; }
    public float getV0() { return v0; }
    public float getV1() { return v1; }

    @Override public String toString() { return name.toString(); }
}
