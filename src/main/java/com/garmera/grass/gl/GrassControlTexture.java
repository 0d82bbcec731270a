package com.garmera.grass.gl;

import com.garmera.engine.texture.SpriteMetrics;
import com.garmera.grass.BladeMetrics;
import com.garmera.grass.GrassStrands;

import java.nio.ByteBuffer;
import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;
import net.minecraft.resources.Identifier;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * 2x1 RGBA8 control texture: texel-exact grass parameters that the grass shaders read with nearest
 * sampling.
 *
 * <p>Content reflects the viewer's ground-cover setting and the loaded grass sprites;
 * {@link #ensureId()} re-uploads only when that snapshot changes.
 *
 * <p>Layout (single {@code RGBA8} row, 2 texels): texel 0 = (ownsCover, 0, 0, 255);
 * texel 1 = (shortStack, tallStack, 0, metricsValid). Stack heights are encoded as height / 2 * 255.
 */
public final class GrassControlTexture {

    /**
     * Shared instance; its lazily made texture and change key live for the whole process.
     */
    public static final GrassControlTexture INSTANCE = new GrassControlTexture();
    /** Sampler uniform name. */
    public static final String SAMPLER_NAME = "plunderGrassCtl";

    private int glId = 0;
    /**
     * -1 never equals a computed key, whose fields are all non-negative.
     */
    private int lastKey = -1;

    // Source sprites whose metrics give the stack heights.
    private static final Identifier SHORT_SPRITE = Identifier.withDefaultNamespace("textures/block/short_grass.png");
    private static final Identifier TALL_TOP_SPRITE = Identifier.withDefaultNamespace("textures/block/tall_grass_top.png");

    private final TextureAccess access = new TextureAccess() {
        @Override public TextureType getType() { return TextureType.TEXTURE_2D; }
        // The id is resolved through ensureId on every request, so each sampler bind rechecks the
        // snapshot and may issue GL calls. Request it only on the thread that owns the GL context.
        @Override public IntSupplier getTextureId() { return GrassControlTexture.this::ensureId; }
        @Override public GlSampler getSampling() { return GlSampler.NEAREST; }
    };

    public TextureAccess access() { return access; }

    /** Debug/telemetry: the GL name (0 = not yet allocated). */
    public int debugGlId() { return glId; }

    private int ensureId() {
        // Resolve the snapshot the shader reads: ground-cover ownership plus the stack heights of the
        // short and tall grass sprites, only when both sprites have valid, non-empty metrics.
        int owned = GrassStrands.ownsGroundCover() ? 255 : 0;
        int shortB = 0, tallB = 0, valB = 0;
        SpriteMetrics.Metrics sm = SpriteMetrics.get(SHORT_SPRITE);
        SpriteMetrics.Metrics tm = SpriteMetrics.get(TALL_TOP_SPRITE);
        if (sm.valid() && sm.opaqueFraction() > 0f && tm.valid() && tm.opaqueFraction() > 0f) {
            // Clamped so texel 1 stays in range. Short 0.5..1.0 encodes to 64..128 and tall
            // 1.2..2.0 to 153..255 (e.g. 1.2 / 2 * 255 = 153).
            float shortStack = clamp(sm.visibleTopFraction(), BladeMetrics.SHORT_MIN, BladeMetrics.SHORT_MAX);
            float tallStack = clamp(1.0f + tm.visibleTopFraction(), BladeMetrics.TALL_MIN, BladeMetrics.TALL_MAX);
            shortB = Math.round(shortStack / 2.0f * 255f);
            tallB = Math.round(tallStack / 2.0f * 255f);
            valB = 255;
        }
        // Change key for the uploaded content.
        int key = (owned << 16) | (shortB << 8) | tallB | (valB == 255 ? (1 << 24) : 0);

        if (glId == 0) {
            glId = GL11.glGenTextures();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
            // Allocates storage only, with no pixel data; the upload call below fills it.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, 2, 1, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            // Single mip level, so the texture is complete without mipmaps.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            upload(owned, shortB, tallB, valB);
        } else if (key != lastKey) {
            upload(owned, shortB, tallB, valB);
        }
        // Recorded on every call, so an unchanged snapshot skips the upload next time.
        lastKey = key;
        return glId;
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    private void upload(int owned, int shortStackByte, int tallStackByte, int metricsValid) {
        // 2 texels x 4 bytes = 8 bytes (no row-alignment padding at this width).
        ByteBuffer px = MemoryUtil.memAlloc(2 * 4);
        try {
            px.put((byte) owned).put((byte) 0).put((byte) 0).put((byte) 255);                 // texel 0: ground-cover ownership
            px.put((byte) shortStackByte).put((byte) tallStackByte).put((byte) 0).put((byte) metricsValid); // texel 1: stacks + metrics valid
            px.flip();
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
            // Pixel-store state is global GL state that other code may leave changed. Pinning it
            // makes GL read exactly these 8 tightly packed bytes.
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, 2, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
        } finally {
            // Native memory from memAlloc is not garbage-collected. It is freed here even if a GL
            // call throws.
            MemoryUtil.memFree(px);
        }
    }
}
