package com.garmera.wind.gl;

import com.garmera.engine.texture.TextureBinding;
import com.garmera.wind.WindControl;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * The "wind control" data texture shaders read as <b>{@code mcw_windCtl}</b>: one tiny
 * 2×1 RGBA8 texture.
 * <p>Channel map:
 * <ul>
 * <li>pixel 0, R = windStrength / 4.0.</li>
 * <li>pixel 0, G = wind gust floor.</li>
 * <li>pixel 0, B = lightning flash.</li>
 * <li>pixel 0, A = 0xFF.</li>
 * <li>pixel 1, R = snow flag (0 or 0xFF).</li>
 * <li>pixel 1, G/B/A = flash direction X/Y/Z, remapped from [-1,1] to [0,1].</li>
 * </ul>
 * Re-uploaded only when {@link WindControl} reports a dirty state, so steady-state frames
 * cost one boolean read and the texture binding.
 */
public final class WindControlTexture {

    public static final WindControlTexture INSTANCE = new WindControlTexture();

    public static final String SAMPLER_NAME = "mcw_windCtl";

    private int glId = 0;

    /**
     * Iris access handle: 2D texture with NEAREST sampling; the GL texture is created lazily
     * on the first id request.
     */
    private final TextureAccess access = new TextureAccess() {
        @Override
        public TextureType getType() {
            return TextureType.TEXTURE_2D;
        }

        @Override
        public IntSupplier getTextureId() {
            return WindControlTexture.this::ensureId;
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

    /**
     * Creates the texture lazily on the first id request. After that it re-uploads only when
     * WindControl reports a change, so a clean frame does no GL work beyond the returned id.
     */
    private int ensureId() {
        if (glId == 0) {
            final int previous = TextureBinding.save();
            try {
                glId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                // Null data allocates 2×1 storage with no contents; upload() below fills both
                // pixels before the id is returned.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL12.GL_RGBA8, 2, 1, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                // Only level 0 is defined, so no mipmap levels are expected.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
                upload();
            } finally {
                TextureBinding.restore(previous);
            }
            // The upload above already reflects the current state, so clear any pending dirty
            // flag. Otherwise the next frame would upload the same values again.
            WindControl.consumeDirty();
        } else if (WindControl.consumeDirty()) {
            upload();
        }
        return glId;
    }

    private void upload() {
        final float strength01 = WindControl.strength() / 4.0f;
        // Strength is scaled by 1/4 before quantising. For example, strength 2.0 gives 0.5, and
        // round(127.5) gives 128. Strength above 4 saturates at 255, and a negative value gives 0.
        final int r0 = clamp255(Math.round(strength01 * 255.0f));
        final int g0 = clamp255(Math.round(WindControl.gustFloor() * 255.0f));
        final int b0 = clamp255(Math.round(WindControl.flash() * 255.0f));
        final int a0 = 0xFF;
        // Pixel 1: remap direction [-1,1] to [0,1] via * 0.5f + 0.5f, then clamp.
        final int r1 = WindControl.isSnow() ? 0xFF : 0x00;
        // Example: a direction component of -1 gives 0, 0 gives round(127.5) = 128, and 1 gives
        // 255.
        final int g1 = clamp255(Math.round((WindControl.flashDirX() * 0.5f + 0.5f) * 255.0f));
        final int b1 = clamp255(Math.round((WindControl.flashDirY() * 0.5f + 0.5f) * 255.0f));
        final int a1 = clamp255(Math.round((WindControl.flashDirZ() * 0.5f + 0.5f) * 255.0f));
        // Off-heap buffer of 8 bytes, two RGBA8 pixels. It is freed in finally even if a GL call
        // throws.
        final java.nio.ByteBuffer bb = MemoryUtil.memAlloc(2 * 4);
        final int previous = TextureBinding.save();
        try {
            bb.put((byte) r0).put((byte) g0).put((byte) b0).put((byte) a0);
            bb.put((byte) r1).put((byte) g1).put((byte) b1).put((byte) a1);
            bb.flip();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
            // Tight packing with no row length or skips, so the 8 bytes are read exactly as
            // written, whatever unpack state other code left behind.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 2, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, bb);
        } finally {
            MemoryUtil.memFree(bb);
            TextureBinding.restore(previous);
        }
    }

    /**
     * Maps any rounded value into the byte range 0..255.
     */
    private static int clamp255(final int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

}
