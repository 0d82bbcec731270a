package com.garmera.wind.gl;

import com.garmera.engine.texture.TextureBinding;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * The air's wake, shaders read it as <b>{@code mcw_draft}</b>: a world-space 128×128 RGBA8
 * texture that wraps every 128 blocks (texel = block column {@code floorMod(x, 128)},
 * {@code floorMod(z, 128)}; sampled with repeat).
 * <p>Channel map:
 * <ul>
 * <li>R/G = wake velocity X/Z, remapped from [-1, 1] blocks per tick to [0, 1] (0.5 = still).</li>
 * <li>B = wake strength 0..1.</li>
 * <li>A = 0xFF.</li>
 * </ul>
 * Moving particles {@link #deposit} their velocity from their tick; deposits queue up (at most
 * {@link #QUEUE_CAP}, the rest are dropped) and are drained into the field on the render thread
 * when the texture id is requested. The field fades with a half-life of {@link #HALF_LIFE_S}
 * seconds, and the texture is re-uploaded only while something is left in it.
 */
public final class GustWakeTexture {

    public static final GustWakeTexture INSTANCE = new GustWakeTexture();

    private static final int SIZE = 128;
    /** Deposits held between two drains. */
    private static final int QUEUE_CAP = 8192;
    /** Share of a deposit's velocity and of full strength one deposit adds to its texel. */
    private static final float DEPOSIT_GAIN = 0.25F;
    /** Wake velocity that maps to the ends of the R/G range, in blocks per tick. */
    private static final float MAX_SPEED = 1.0F;
    private static final float HALF_LIFE_S = 0.75F;
    /** Below this strength (under half a byte step) the field counts as empty. */
    private static final float EMPTY = 0.5F / 255.0F;

    private int glId = 0;
    private java.nio.ByteBuffer pixels = null;

    // Field per texel: velocity X, velocity Z, strength. Render thread only.
    private final float[] wakeX = new float[SIZE * SIZE];
    private final float[] wakeZ = new float[SIZE * SIZE];
    private final float[] wakeS = new float[SIZE * SIZE];
    /** Something is left in the field, so it fades and uploads each drain. */
    private boolean live = false;
    private long lastDrainNs = 0L;

    // Deposit queue (x, z, vx, vz per entry), guarded by this.
    private final float[] queue = new float[QUEUE_CAP * 4];
    private final float[] batch = new float[QUEUE_CAP * 4];
    private int queued = 0;
    private long drained = 0L;
    private long dropped = 0L;

    private final TextureAccess access = new TextureAccess() {
        @Override
        public TextureType getType() {
            return TextureType.TEXTURE_2D;
        }

        @Override
        public IntSupplier getTextureId() {
            return GustWakeTexture.this::ensureId;
        }

        @Override
        public GlSampler getSampling() {
            return GlSampler.LINEAR_REPEAT;
        }
    };

    private GustWakeTexture() {}

    public TextureAccess access() {
        return access;
    }

    public int debugGlId() {
        return glId;
    }

    /** Queue state as a status line. */
    public synchronized String debugQueueLine() {
        return "gust wake: queued " + queued + "/" + QUEUE_CAP + "  drained " + drained + "  dropped " + dropped
                + (glId == 0 ? "  (texture not created)" : "");
    }

    /** Queues a particle's horizontal velocity at its position for the next drain. */
    public static void deposit(double x, double z, double vx, double vz) {
        INSTANCE.enqueue((float) Math.floorMod((long) Math.floor(x), SIZE), (float) Math.floorMod((long) Math.floor(z), SIZE),
                (float) vx, (float) vz);
    }

    private synchronized void enqueue(float cx, float cz, float vx, float vz) {
        if (queued >= QUEUE_CAP) {
            dropped++;
            return;
        }
        int i = queued++ * 4;
        queue[i] = cx;
        queue[i + 1] = cz;
        queue[i + 2] = vx;
        queue[i + 3] = vz;
    }

    /** Creates the texture on the first request; later requests drain the queue and upload a changed field. */
    private int ensureId() {
        final int previousBinding = TextureBinding.save();
        try {
            if (glId == 0) {
                glId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL12.GL_RGBA8, SIZE, SIZE, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
                drain();
                upload();
            } else if (drain()) {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                upload();
            }
        } finally {
            TextureBinding.restore(previousBinding);
        }
        return glId;
    }

    /**
     * Fades the field by the time since the last drain, then splats the queued deposits into it.
     * Returns whether the field changed (something was deposited, or something was left to fade).
     */
    private boolean drain() {
        int n;
        synchronized (this) {
            n = queued;
            // Copied out so enqueue can go on while the batch is splatted.
            System.arraycopy(queue, 0, batch, 0, n * 4);
            queued = 0;
            drained += n;
        }
        long now = System.nanoTime();
        boolean changed = live;
        if (live) {
            float dt = lastDrainNs == 0L ? 0.0F : (now - lastDrainNs) / 1.0e9F;
            float fade = (float) Math.pow(0.5, dt / HALF_LIFE_S);
            float max = 0.0F;
            for (int i = 0; i < wakeS.length; i++) {
                wakeX[i] *= fade;
                wakeZ[i] *= fade;
                wakeS[i] *= fade;
                max = Math.max(max, wakeS[i]);
            }
            // A faded-out field is cleared once and then left alone until the next deposit.
            if (max < EMPTY) {
                java.util.Arrays.fill(wakeX, 0.0F);
                java.util.Arrays.fill(wakeZ, 0.0F);
                java.util.Arrays.fill(wakeS, 0.0F);
                live = false;
            }
        }
        lastDrainNs = now;
        for (int k = 0; k < n; k++) {
            int j = k * 4;
            int i = (int) batch[j + 1] * SIZE + (int) batch[j];
            wakeX[i] = clamp(wakeX[i] + batch[j + 2] * DEPOSIT_GAIN, -MAX_SPEED, MAX_SPEED);
            wakeZ[i] = clamp(wakeZ[i] + batch[j + 3] * DEPOSIT_GAIN, -MAX_SPEED, MAX_SPEED);
            wakeS[i] = Math.min(1.0F, wakeS[i] + DEPOSIT_GAIN);
            live = true;
            changed = true;
        }
        return changed;
    }

    /** Encodes the field and uploads it; the texture must be bound. */
    private void upload() {
        if (pixels == null) pixels = MemoryUtil.memAlloc(SIZE * SIZE * 4);
        pixels.clear();
        for (int i = 0; i < wakeS.length; i++) {
            pixels.put((byte) byte255(wakeX[i] / MAX_SPEED * 0.5F + 0.5F));
            pixels.put((byte) byte255(wakeZ[i] / MAX_SPEED * 0.5F + 0.5F));
            pixels.put((byte) byte255(wakeS[i]));
            pixels.put((byte) 0xFF);
        }
        pixels.flip();
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
    }

    /** 0..1 to a byte; e.g. 0.5 gives round(127.5) = 128. */
    private static int byte255(float v) {
        int b = Math.round(v * 255.0F);
        return b < 0 ? 0 : (b > 255 ? 255 : b);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
