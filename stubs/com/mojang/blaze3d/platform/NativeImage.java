// Stand-in for Mojang's blaze3d (no registry serves it): a decoded image, read from PNG bytes.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    private NativeImage(BufferedImage image) { this.image = image; }

    /** Decodes a PNG; throws when the bytes are not an image. */
    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage img = ImageIO.read(in);
        if (img == null) throw new IOException("not an image");
        return new NativeImage(img);
    }

    public int getWidth() { return image.getWidth(); }

    public int getHeight() { return image.getHeight(); }

    /** The pixel as 0xAARRGGBB. */
    public int getPixel(int x, int y) { return image.getRGB(x, y); }

    @Override
    public void close() {}
}
