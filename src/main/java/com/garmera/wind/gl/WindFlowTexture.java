package com.garmera.wind.gl;

import com.garmera.engine.texture.TextureBinding;
import com.garmera.wind.WindFlowField;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * GPU upload path for the wind flow field. Takes the latest CPU-encoded 512×512 RGBA8
 * frame from {@link WindFlowField} and uploads it to a GL_LINEAR / GL_REPEAT texture on
 * the render thread.
 *
 * <p>Behaviour gate ({@code WindFlowField.ENABLED}):
 * <ul>
 * <li>{@code ENABLED=false}: allocate once, upload an all-zero neutral frame, and drop any
 *     frames the encoder still hands over.</li>
 * <li>{@code ENABLED=true}: allocate once at first use, then re-upload only when the
 *     encoder produces a new frame.</li>
 * </ul>
 * </p>
 *
 * <p>All GL state mutation happens on the render thread inside {@link #access()}'s
 * {@code getTextureId()} callback (invoked by the shader pack binder).</p>
 */
public final class WindFlowTexture {

    public static final WindFlowTexture INSTANCE = new WindFlowTexture();

    public static final String SAMPLER_NAME = "mcw_windFlow";

    private static final int SIZE = 512;

    private int glId = 0;
    private java.nio.ByteBuffer pixels = null;   // reusable neutral frame, SIZE*SIZE * 4 bytes

    /**
     * Iris access handle: 2D texture with linear filtering and repeat wrapping.
     */
    private final TextureAccess access = new TextureAccess() {
        @Override
        public TextureType getType() {
            return TextureType.TEXTURE_2D;
        }

        @Override
        public IntSupplier getTextureId() {
            return WindFlowTexture.this::ensureId;
        }

        @Override
        public GlSampler getSampling() {
            return GlSampler.LINEAR_REPEAT;
        }
    };

    public TextureAccess access() {
        return access;
    }


    public int debugGlId() {
        return glId;
    }

    /**
     * True while the texture holds the neutral frame rather than live data, so the next
     * enable re-uploads cleanly.
     */
    private boolean neutralUploaded = false;

    /**
     * Three cases: first call creates and fills the texture; while disabled, frames are drained
     * and the neutral frame is uploaded once; while enabled, uploads happen only when a new frame
     * is ready. The caller's binding is restored in every case.
     */
    private int ensureId() {
        final int previousBinding = TextureBinding.save();
        try {
            if (glId == 0) {
                glId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                GL11.glTexImage2D(
                        GL11.GL_TEXTURE_2D,
                        0,
                        GL12.GL_RGBA8,
                        SIZE,
                        SIZE,
                        0,
                        GL11.GL_RGBA,
                        GL11.GL_UNSIGNED_BYTE,
                        (java.nio.ByteBuffer) null
                );
                // Define every parameter deterministically; never rely on driver defaults.
                GL11.glTexParameteri(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MIN_FILTER,
                        GL11.GL_LINEAR
                );
                GL11.glTexParameteri(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_MAG_FILTER,
                        GL11.GL_LINEAR
                );
                GL11.glTexParameteri(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_WRAP_S,
                        GL11.GL_REPEAT
                );
                GL11.glTexParameteri(
                        GL11.GL_TEXTURE_2D,
                        GL11.GL_TEXTURE_WRAP_T,
                        GL11.GL_REPEAT
                );
                // The new texture is still bound from the line above, which uploadCurrent
                // requires.
                uploadCurrent();
            } else if (!WindFlowField.ENABLED) {
                // Frames handed over by the encoder are off-heap and must be freed by the taker.
                // Freeing them while disabled keeps them from piling up unused.
                final java.nio.ByteBuffer drop = WindFlowField.INSTANCE.takeReadyPixels();
                if (drop != null) {
                    MemoryUtil.memFree(drop);
                }
                // The neutral frame is uploaded once per disabled period, not on every frame.
                if (!neutralUploaded) {
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                    uploadNeutral();
                }
            } else {
                // Live path: re-upload only on fresh frames.
                final java.nio.ByteBuffer bb = WindFlowField.INSTANCE.takeReadyPixels();
                if (bb != null) {
                    try {
                        GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                        uploadFrame(bb);
                    } finally {
                        MemoryUtil.memFree(bb);
                    }
                    // Cleared only after a successful upload.
                    WindFlowField.INSTANCE.clearDirty();
                    neutralUploaded = false;
                } else if (neutralUploaded) {
                    // Flag re-enabled after a disabled period: encode + upload immediately.
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                    // No encoder frame is ready yet, so encode synchronously rather than keep
                    // showing the neutral frame.
                    uploadCurrent();
                }
            }
        } finally {
            // Restore the caller's texture binding.
            TextureBinding.restore(previousBinding);
        }
        return glId;
    }

    /**
     * Upload the current field: live-encoded when {@link WindFlowField#ENABLED} is true,
     * the neutral frame otherwise. Must be called with glBindTexture(GL_TEXTURE_2D, glId)
     * already set up by the caller.
     */
    private void uploadCurrent() {
        if (WindFlowField.ENABLED) {
            java.nio.ByteBuffer bb = WindFlowField.INSTANCE.encodeLiveNow();
            try {
                uploadFrame(bb);
            } finally {
                MemoryUtil.memFree(bb);
            }
            WindFlowField.INSTANCE.clearDirty();
            neutralUploaded = false;
        } else {
            uploadNeutral();
        }
    }

    /**
     * Caller must have the texture bound. Sets neutralUploaded, so the disabled branch will not
     * upload it again until live data replaces it.
     */
    private void uploadNeutral() {
        // All-zero frame; the buffer is allocated once and reused.
        final int bytes = SIZE * SIZE * 4;
        if (pixels == null) {
            pixels = MemoryUtil.memAlloc(bytes);
        }
        // clear() resets position and limit to the full capacity, so memSet zeroes the whole
        // buffer. The limit and position are then pinned to exactly 512 × 512 × 4 = 1,048,576
        // bytes from position 0.
        pixels.clear();
        MemoryUtil.memSet(pixels, 0);
        pixels.limit(bytes).position(0);
        uploadFrame(pixels);
        neutralUploaded = true;
    }

    /**
     * Requires the texture bound on GL_TEXTURE_2D. bb must hold at least 1,048,576 bytes from its
     * position: 512 × 512 pixels at 4 bytes each.
     */
    private void uploadFrame(final java.nio.ByteBuffer bb) {
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        // Avoid row-length skew from any other code's PIXEL_STORE state.
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        // Re-specify level 0 storage, then fill it.
        GL11.glTexImage2D(
                GL11.GL_TEXTURE_2D,
                0,
                GL12.GL_RGBA8,
                SIZE,
                SIZE,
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
                SIZE,
                SIZE,
                GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE,
                bb
        );
    }

}
