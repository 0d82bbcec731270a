package com.garmera.wind.gl;

import com.garmera.engine.texture.TextureBinding;
import com.garmera.wind.Seasons;

import java.util.Arrays;
import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * The season state shaders read as Iris's <b>{@code plunderSeason}</b>: one tiny 3×1 RGBA8
 * texture.
 * <p>Channel map:
 * <ul>
 * <li>pixel 0, R = season phase / 4 (0 spring, 0.25 summer, 0.5 autumn, 0.75 winter).</li>
 * <li>pixel 0, G = autumn weight ({@link Seasons#autumn01}).</li>
 * <li>pixel 0, B = seasons on (0xFF) or off (0).</li>
 * <li>pixel 1, RGB = foliage tint / 2 (so 1.0 reads 0.5); pixel 2, RGB = birch tint / 2.</li>
 * <li>A = 0xFF.</li>
 * </ul>
 * While seasons are off the phase is the neutral 1.0 (autumn weight 0) and both tints are 1.
 * Re-uploaded only when the encoded bytes change.
 */
public final class SeasonControlTexture {

    public static final SeasonControlTexture INSTANCE = new SeasonControlTexture();

    private static final int W = 3;

    private int glId = 0;
    /** The bytes last uploaded; null before the first upload. */
    private byte[] lastUploaded = null;

    private final TextureAccess access = new TextureAccess() {
        @Override
        public TextureType getType() {
            return TextureType.TEXTURE_2D;
        }

        @Override
        public IntSupplier getTextureId() {
            return SeasonControlTexture.this::ensureId;
        }

        @Override
        public GlSampler getSampling() {
            return GlSampler.NEAREST;
        }
    };

    private SeasonControlTexture() {}

    public TextureAccess access() {
        return access;
    }

    private int ensureId() {
        final int previousBinding = TextureBinding.save();
        try {
            if (glId == 0) {
                glId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL12.GL_RGBA8, W, 1, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            }
            final byte[] now = encode();
            // Unchanged state skips the bind and upload.
            if (!Arrays.equals(now, lastUploaded)) {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                upload(now);
                lastUploaded = now;
            }
        } finally {
            TextureBinding.restore(previousBinding);
        }
        return glId;
    }

    /** The season state of the current overworld day as the texture's bytes. */
    private static byte[] encode() {
        final ClientLevel level = Minecraft.getInstance().level;
        final boolean off = Seasons.isOff();
        // With no level the season is computed for day 0.
        final long day = level != null ? Math.floorDiv(level.getOverworldClockTime(), 24_000L) : 0L;
        final float phase = off ? 1.0F : Seasons.currentPhase(day);
        final float[] tint = Seasons.tint(phase);
        final float[] birch = Seasons.tintBirch(phase);
        return new byte[]{
                b(phase / 4.0F), b(Seasons.autumn01(phase)), (byte) (off ? 0 : 0xFF), (byte) 0xFF,
                b(tint[0] / 2.0F), b(tint[1] / 2.0F), b(tint[2] / 2.0F), (byte) 0xFF,
                b(birch[0] / 2.0F), b(birch[1] / 2.0F), b(birch[2] / 2.0F), (byte) 0xFF,
        };
    }

    /** 0..1 to a byte, clamped; e.g. 0.5 gives round(127.5) = 128. */
    private static byte b(float v) {
        final int i = Math.round(v * 255.0F);
        return (byte) (i < 0 ? 0 : (i > 255 ? 255 : i));
    }

    /** Requires the texture bound. */
    private void upload(final byte[] bytes) {
        final java.nio.ByteBuffer bb = MemoryUtil.memAlloc(bytes.length);
        try {
            bb.put(bytes).flip();
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, W, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, bb);
        } finally {
            MemoryUtil.memFree(bb);
        }
    }
}
