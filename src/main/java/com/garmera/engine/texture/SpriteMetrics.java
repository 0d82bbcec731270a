package com.garmera.engine.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;

/**
 * Coverage figures of a texture PNG as the loaded resource packs serve it, measured once per
 * texture: how much of it is opaque, and how far up its opaque pixels reach.
 */
public final class SpriteMetrics {
    private SpriteMetrics() {}

    /**
     * {@code valid} is false when the texture could not be read (the other two are then 0).
     * {@code opaqueFraction}: share of pixels with alpha of at least 128. {@code visibleTopFraction}:
     * the height from the bottom edge to the top of the highest row holding an opaque pixel, as a
     * fraction of the image height (0 for a fully transparent image).
     */
    public record Metrics(boolean valid, float opaqueFraction, float visibleTopFraction) {
        static final Metrics INVALID = new Metrics(false, 0.0F, 0.0F);
    }

    private static final Map<Identifier, Metrics> CACHE = new ConcurrentHashMap<>();

    /** Metrics of the texture file {@code texture} (e.g. minecraft:textures/block/short_grass.png). */
    public static Metrics get(Identifier texture) {
        return CACHE.computeIfAbsent(texture, SpriteMetrics::measure);
    }

    private static Metrics measure(Identifier texture) {
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(texture);
            if (resource.isEmpty()) return Metrics.INVALID;
            try (InputStream in = resource.get().open(); NativeImage img = NativeImage.read(in)) {
                int w = img.getWidth();
                // Animated textures stack their frames vertically: measure the first square.
                int h = Math.min(img.getHeight(), w);
                if (w <= 0 || h <= 0) return Metrics.INVALID;
                int opaque = 0;
                int topRow = h;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if ((img.getPixel(x, y) >>> 24) >= 128) {
                            opaque++;
                            if (y < topRow) topRow = y;
                        }
                    }
                }
                return new Metrics(true, opaque / (float) (w * h), (h - topRow) / (float) h);
            }
        } catch (Exception e) {
            return Metrics.INVALID;
        }
    }
}
