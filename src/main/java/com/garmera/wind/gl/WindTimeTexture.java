/*
 * Publishes the wind clock's 24-bit value to shaders as a one-pixel RGBA8 texture whose GL object
 * is created on the first call to the Iris access's id supplier. Every later call samples the
 * clock at the current partial tick and uploads only if the value differs from the last one
 * written. ensureId saves the caller's texture binding, creates or updates the texture, then
 * restores that binding in a finally block. upload packs the bytes, resets the unpack state, fills
 * the single texel and records the value it wrote.
 */
package com.garmera.wind.gl;

import com.garmera.engine.texture.TextureBinding;
import com.garmera.wind.WindClock;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * The 24-bit published wind clock, exposed to shaders as the 1×1 RGBA8 data texture
 * sampler {@code mcw_clock}.
 *
 * <p>Encoding: R = bits 16..23, G = bits 8..15, B = bits 0..7, A = 0xFF.</p>
 *
 * <p>Samples {@link WindClock#published24At(float)} per frame with the render partial tick via
 * {@code DeltaTracker.getGameTimeDeltaPartialTick}. Re-uploads only when the published
 * 24-bit value changes; otherwise the upload is skipped.
 *
 * <p>Sampler: {@link GlSampler#NEAREST}.</p>
 */
public final class WindTimeTexture {

    public static final WindTimeTexture INSTANCE = new WindTimeTexture();

    public static final String SAMPLER_NAME = "mcw_clock";

    private int glId = 0;
    /**
     * Holds the value from the most recent completed upload, which ensureId compares against to
     * skip redundant uploads; the initial -1 is replaced by the first upload.
     */
    private int lastUploaded = -1;

    private final TextureAccess access = new TextureAccess() {
        @Override
        public TextureType getType() {
            return TextureType.TEXTURE_2D;
        }


        @Override
        public IntSupplier getTextureId() {
            // A method reference to ensureId, so each id request may create the texture or
            // re-upload it as a side effect.
            return WindTimeTexture.this::ensureId;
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
     * Current render partial tick, so the clock advances smoothly between game ticks.
     */
    private static float partialTick() {
        return Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    private int ensureId() {
        // ensureId binds its own texture, so the previous binding is saved here and restored in
        // finally, even if a GL call throws.
        final int previousBinding = TextureBinding.save();
        try {
            if (glId == 0) {
                glId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                GL11.glTexImage2D(
                        GL11.GL_TEXTURE_2D,
                        0,
                        GL12.GL_RGBA8,
                        1,
                        1,
                        0,
                        GL11.GL_RGBA,
                        GL11.GL_UNSIGNED_BYTE,
                        (java.nio.ByteBuffer) null
                );
                GL11.glTexParameteri(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MIN_FILTER,
                        GL11.GL_NEAREST
                );
                GL11.glTexParameteri(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MAG_FILTER,
                        GL11.GL_NEAREST
                );
                GL11.glTexParameteri(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_WRAP_S,
                        GL12.GL_CLAMP_TO_EDGE
                );
                GL11.glTexParameteri(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_WRAP_T,
                        GL12.GL_CLAMP_TO_EDGE
                );
                // Limits the texture to level 0, so no mipmap levels are expected.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
                // The first request uploads unconditionally, which also sets lastUploaded.
                upload(WindClock.published24At(partialTick()));
            } else {
                final int value = WindClock.published24At(partialTick());
                // For example, a clock value of 0x0102FF against a stored 0x0102FE triggers an
                // upload, while an equal value skips all GL work.
                if (value != lastUploaded) {
                    // The bind is needed only on this path, because creation has already bound the
                    // texture and upload acts on whatever is bound.
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                    upload(value);
                }
            }
        } finally {
            TextureBinding.restore(previousBinding);
        }
        return glId;
    }

    private void upload(final int value24) {
        final java.nio.ByteBuffer bb = MemoryUtil.memAlloc(4);
        try {
            // For example, 0x12AB34 gives R=0x12, G=0xAB and B=0x34; the byte casts keep only the
            // low 8 bits of each shift, so bits above 23 are dropped.
            bb.put((byte) (value24 >>> 16));
            bb.put((byte) (value24 >>> 8));
            bb.put((byte) value24);
            bb.put((byte) 0xFF);
            bb.flip();
            // Alignment 1 and zeroed row and skip settings make GL read the 4 bytes exactly from
            // the buffer start, whatever unpack state other code left behind.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glTexImage2D(
                    GL11.GL_TEXTURE_2D,
                    0,
                    GL12.GL_RGBA8,
                    1,
                    1,
                    0,
                    GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE,
                    (java.nio.ByteBuffer) null
            );
            GL11.glTexSubImage2D(
                    GL11.GL_TEXTURE_2D,
                    0,
                    0,
                    0,
                    1,
                    1,
                    GL11.GL_RGBA,
                    GL11.GL_UNSIGNED_BYTE,
                    bb
            );
            // Set only after both GL calls return, so a throwing upload leaves the old value and
            // the next differing sample retries.
            lastUploaded = value24;
        } finally {
            // Memory from memAlloc is native and never garbage collected, so it is freed here on
            // every path.
            MemoryUtil.memFree(bb);
        }
    }

}
