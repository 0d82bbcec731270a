// Stand-in for Minecraft (no registry serves it): the stitched atlases. The host stitches a sprite
// for texture "ns:path" from the PNG "ns:textures/path.png" of the resource manager, each sprite on
// its own page (UV 0..1); a texture with no PNG gets the missing sprite.
package net.minecraft.client.resources.model.sprite;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

public class AtlasManager {
    private final Map<SpriteId, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlasSprite get(SpriteId id) { return sprites.computeIfAbsent(id, AtlasManager::stitch); }

    private static TextureAtlasSprite stitch(SpriteId id) {
        Identifier tex = id.texture();
        Identifier png = Identifier.fromNamespaceAndPath(tex.getNamespace(), "textures/" + tex.getPath() + ".png");
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(png);
        SpriteContents contents = new SpriteContents(MissingTextureAtlasSprite.getLocation(), 1, 1, new int[] {0xFF000000});
        if (resource.isPresent()) {
            try (InputStream in = resource.get().open(); NativeImage img = NativeImage.read(in)) {
                int w = img.getWidth(), h = img.getHeight();
                int[] argb = new int[w * h];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) argb[y * w + x] = img.getPixel(x, y);
                contents = new SpriteContents(tex, w, h, argb);
            } catch (java.io.IOException e) {
                // An unreadable PNG stitches as the missing sprite.
            }
        }
        return new TextureAtlasSprite(id.atlasLocation(), contents, 0f, 1f, 0f, 1f);
    }
}
