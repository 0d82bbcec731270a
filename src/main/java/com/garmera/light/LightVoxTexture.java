/*
 * Owns a single-channel 2D GL texture that exposes the voxel buffer to shaders through an Iris
 * TextureAccess. The texture is created lazily the first time its id is requested. Until then
 * allocated() is false and upload does nothing, which is why LightSystem checks allocated() before
 * uploading.
 */
package com.garmera.light;

import java.nio.ByteBuffer;
import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

public final class LightVoxTexture {
    public static final LightVoxTexture INSTANCE = new LightVoxTexture();
    public static final String SAMPLER_NAME = "plunderLightVox";

    private LightVoxTexture() {}

    private int glId = 0;

    /**
     * Supplies the id through ensureId rather than a stored value, so the texture is created only
     * when the sampler's id is first read. Nearest sampling keeps neighbouring voxels from
     * blending.
     */
    private final TextureAccess access = new TextureAccess() {
        @Override
        public TextureType getType() {
            return TextureType.TEXTURE_2D;
        }

        @Override
        public IntSupplier getTextureId() {
            return LightVoxTexture.this::ensureId;
        }

        @Override
        public GlSampler getSampling() {
            return GlSampler.NEAREST;
        }
    };

    public TextureAccess access() {
        return access;
    }

    public int debugGlId() {
        return glId;
    }

    private int ensureId() {
        if (glId == 0) {
            glId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
            // Allocating with a null pointer leaves the contents undefined until the first upload;
            // a max level of 0 makes this single level a complete texture without mipmaps.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_R8, LightAtlas.VOX_SIZE, LightAtlas.VOX_SIZE, 0,
                    GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        }
        return glId;
    }

    public boolean allocated() {
        return glId != 0;
    }

    public void upload(byte[] data) {
        if (glId == 0) {
            return;
        }
        // LWJGL takes direct buffers, so the array is copied into off-heap memory, which is freed
        // in finally even if a GL call throws. The data must hold at least VOX_SIZE squared bytes.
        ByteBuffer bb = MemoryUtil.memAlloc(data.length);
        try {
            bb.put(data).flip();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
            // An alignment of 1 lets rows of single bytes be read without padding, and the other
            // unpack settings are reset so state left by other code cannot offset or stride the
            // read.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, LightAtlas.VOX_SIZE, LightAtlas.VOX_SIZE,
                    GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, bb);
        } finally {
            MemoryUtil.memFree(bb);
        }
    }
}
