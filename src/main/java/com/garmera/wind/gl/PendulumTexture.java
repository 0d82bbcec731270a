package com.garmera.wind.gl;

import com.garmera.engine.texture.TextureBinding;
import com.garmera.wind.WindPendulumField;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * The wind-pendulum field, shaders read it as <b>{@code mcw_pendulum}</b>: a 32×192 RGBA32F
 * texture filled by {@link WindPendulumField#encode}. Row = cell Z × 6 + band, column = cell X;
 * a texel holds (x, v) east then (x, v) north. Sampled NEAREST, since neighbouring rows are other
 * bands.
 *
 * <p>Re-uploaded on the render thread only after {@link #markDirty} (the pendulum tick advanced).
 */
public final class PendulumTexture {

    public static final PendulumTexture INSTANCE = new PendulumTexture();

    private int glId = 0;
    private java.nio.ByteBuffer pixels = null;
    private volatile boolean dirty = true;

    private final TextureAccess access = new TextureAccess() {
        @Override
        public TextureType getType() {
            return TextureType.TEXTURE_2D;
        }

        @Override
        public IntSupplier getTextureId() {
            return PendulumTexture.this::ensureId;
        }

        @Override
        public GlSampler getSampling() {
            return GlSampler.NEAREST;
        }
    };

    private PendulumTexture() {}

    public TextureAccess access() {
        return access;
    }

    /** The field changed; the next id request uploads it. */
    public void markDirty() {
        dirty = true;
    }

    /** Creates the texture on the first request and uploads the field whenever it is dirty. */
    private int ensureId() {
        final int previousBinding = TextureBinding.save();
        try {
            if (glId == 0) {
                glId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RGBA32F, WindPendulumField.TEX_W, WindPendulumField.TEX_H,
                        0, GL11.GL_RGBA, GL11.GL_FLOAT, (java.nio.ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
                dirty = true;
            }
            if (dirty) {
                // Cleared before encoding, so a tick that marks it meanwhile is uploaded next time.
                dirty = false;
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                upload();
            }
        } finally {
            TextureBinding.restore(previousBinding);
        }
        return glId;
    }

    /** Requires the texture bound. */
    private void upload() {
        if (pixels == null) pixels = MemoryUtil.memAlloc(WindPendulumField.BYTES);
        WindPendulumField.encode(pixels);
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, WindPendulumField.TEX_W, WindPendulumField.TEX_H,
                GL11.GL_RGBA, GL11.GL_FLOAT, pixels);
    }
}
