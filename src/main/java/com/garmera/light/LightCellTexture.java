package com.garmera.light;

import java.nio.ByteBuffer;
import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * The ground-cell texture: one RGBA8 texel per 3-block ground cell holding the dominant source's
 * x/y/z offset from the cell centre and its light intensity. Sampled nearest; 256 x 160 texels.
 * Content comes from the {@link LightAtlasBuilder} coarse pass.
 *
 * <p>Layout: see {@link LightAtlas#cellIndex}; a meta texel at (0, {@link LightAtlas#META_Y}) holds
 * the encoded voxel base y, the layout version and an active flag in alpha.
 */
public final class LightCellTexture {

    /**
     * Shared instance; the GL texture is made lazily on the first id request.
     */
    public static final LightCellTexture INSTANCE = new LightCellTexture();

    /** Sampler uniform name. */
    public static final String SAMPLER_NAME = "plunderLightCell";

    private LightCellTexture() {}

    private int glId = 0;
    private final TextureAccess access = new TextureAccess() {
        @Override public TextureType getType() { return TextureType.TEXTURE_2D; }
        // ensureId runs on every id request, so the first sampler bind allocates the texture.
        // Request the id only on the thread that owns the GL context.
        @Override public IntSupplier getTextureId() { return LightCellTexture.this::ensureId; }
        @Override public GlSampler getSampling() { return GlSampler.NEAREST; }
    };

    public TextureAccess access() { return access; }

    /** Current GL id for this texture (0 until allocated). */
    public int debugGlId() { return glId; }

    private int ensureId() {
        if (glId == 0) {
            glId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
            // Allocate the fixed texture once with no pixel data; upload() sends the content.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, LightAtlas.CELL_W, LightAtlas.CELL_H, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            // Nearest sampling, clamped edges and a single mip level keep each texel exact and the
            // texture complete without mipmaps.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
        }
        return glId;
    }

    /** True once ensureId has made the GL texture. */
    public boolean allocated() { return glId != 0; }

    /** Re-upload the cell bytes built by {@link LightAtlasBuilder} (each texel = x/y/z offset + intensity). */
    public void upload(byte[] data) {
        // Before the first id request there is no texture, and the data is dropped.
        if (glId == 0) return;
        // data must hold CELL_W * CELL_H * 4 = 163,840 bytes, as the builder's cell buffer does.
        ByteBuffer bb = MemoryUtil.memAlloc(data.length);
        try {
            bb.put(data).flip();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
            pinUnpack();
            // Overwrites the whole texture, including the meta texel, which the builder never
            // writes. Call writeMeta after upload.
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, LightAtlas.CELL_W, LightAtlas.CELL_H,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, bb);
        } finally {
            MemoryUtil.memFree(bb);
        }
    }

    /** Write this frame's meta texel: encoded voxel base y, layout version 1, active alpha. */
    public void writeMeta(int voxBaseY) {
        // Base byte example: voxBaseY 36 encodes to (36 + 64) / 4 = 25.
        writeMetaTexel(LightAtlas.metaBaseYByte(voxBaseY), LightAtlas.META_VERSION, 0, 255);
    }

    /** Clear the meta texel (alpha 0), marking the cell data inactive. */
    public void zeroMeta() {
        writeMetaTexel(0, 0, 0, 0);
    }

    private void writeMetaTexel(int r, int g, int b, int a) {
        if (glId == 0) return;
        ByteBuffer bb = MemoryUtil.memAlloc(4);
        try {
            bb.put((byte) r).put((byte) g).put((byte) b).put((byte) a).flip();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
            pinUnpack();
            // Only the single texel at (0, META_Y) changes; the cell data is untouched.
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, LightAtlas.META_X, LightAtlas.META_Y, 1, 1,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, bb);
        } finally {
            MemoryUtil.memFree(bb);
        }
    }

    private static void pinUnpack() {
        // Pixel-store state is global and other code may leave it changed. Resetting it makes GL
        // read tightly packed rows from the start of the buffer.
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
    }
}
