/*
 * Keeps a small RGBA32F texture, 17 by 2 texels, that carries the packed ripple table of
 * WaterRipples to shaders through a TextureAccess. The texture is created on the first texture-id
 * lookup and zero-filled; tick then re-uploads the live table each time it runs, once the texture
 * exists and WaterRipples has data. Both GL paths save the caller's texture binding and restore it
 * in a finally block. GL calls need the thread that holds the GL context.
 */
package com.garmera.waves.gl;

import com.garmera.engine.texture.TextureBinding;
import com.garmera.waves.WaterRipples;

import java.nio.FloatBuffer;
import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class RippleSourceTexture {

    public static final RippleSourceTexture INSTANCE = new RippleSourceTexture();
    public static final String SAMPLER_NAME = "mcw_impulses";

    private static final int MAX = 16;
    /**
     * TEXW, HEIGHT and four float channels fix every buffer size here; a packed table longer than
     * 17 × 2 × 4 floats overflows the buffer in upload.
     */
    private static final int TEXW = MAX + 1;
    private static final int HEIGHT = 2;
    /**
     * Zero means no texture yet; tick skips uploading until ensureId has allocated one.
     */
    private int glId = 0;

    public TextureAccess access() {
        return access;
    }

    public int debugGlId() {
        return glId;
    }

    private final TextureAccess access = new TextureAccess() {
        @Override public TextureType getType() { return TextureType.TEXTURE_2D; }
        // The supplier runs on each id lookup, so allocation happens on first use rather than at
        // construction.
        @Override public IntSupplier getTextureId() { return RippleSourceTexture.this::ensureId; }
        @Override public GlSampler getSampling() { return GlSampler.NEAREST; }
    };

    private int ensureId() {
        int prev = TextureBinding.save();
        try {
            if (glId == 0) {
                glId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                // A null buffer only reserves storage; the contents are set by the upload below.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, TEXW, HEIGHT, 0,
                        GL11.GL_RGBA, GL11.GL_FLOAT, (FloatBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
                // Zero-fills at once so samples taken before the first tick read zeros, not
                // undefined storage.
                upload(new float[TEXW * HEIGHT * 4]);
            }
            return glId;
        } finally {
            TextureBinding.restore(prev);
        }
    }

    /** Uploads the live ripple table of {@link WaterRipples} once the texture exists and a table is packed. */
    public void tick() {
        if (glId == 0 || !WaterRipples.INSTANCE.hasData()) return;
        int prev = TextureBinding.save();
        try {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
            upload(WaterRipples.INSTANCE.packed());
        } finally {
            TextureBinding.restore(prev);
        }
    }

    /** Fills the bound texture with a ripple table of 17 × 2 × 4 = 136 floats (all zero at creation, then WaterRipples' live table each tick). */
    private void upload(float[] table) {
        FloatBuffer fb = MemoryUtil.memAllocFloat(TEXW * HEIGHT * 4);
        try {
            fb.put(table);
            fb.flip();
            // Unpack state is reset in case other code left row length or skips set; alignment 4
            // suits tightly packed 16-byte float texels.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, TEXW, HEIGHT, GL11.GL_RGBA, GL11.GL_FLOAT, fb);
        } finally {
            // memAllocFloat memory is off-heap and not garbage-collected, so it is freed even when
            // the upload throws.
            MemoryUtil.memFree(fb);
        }
    }
}
