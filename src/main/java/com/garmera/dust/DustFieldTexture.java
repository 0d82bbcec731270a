package com.garmera.dust;

import com.garmera.engine.texture.TextureBinding;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ground field around the player, exposed to shaders as {@code mcw_ground}.
 *
 * <p>A fixed {@link #SIZE}² grid written toroidally (world coordinates
 * modulo SIZE), rebuilt around the player when they move far enough or the
 * store generation changes. The texture is RG16 normalized: R = dustiness
 * (box-blurred), G = GROUND_BIAS-biased surface Y. Each texel = 1 block.
 *
 * <p>The build runs on a background thread; the finished buffer is uploaded
 * from the render thread on the next tick.
 */
public final class DustFieldTexture {
    public static final DustFieldTexture INSTANCE = new DustFieldTexture();

    private static final Logger LOG = LoggerFactory.getLogger("windlink/dust/field");
    private int buildCount = 0;

    /** The sampler name the shaders declare. */
    public static final String SAMPLER_NAME = "mcw_ground";

    /** Grid edge length in texels (1 block each). */
    public static final int SIZE = 512;

    /** Build-window radius in blocks around the centre. */
    private static final int WINDOW = 160;

    /**
     * Stays 0 until a shader first asks for the texture id; tick() does nothing until then.
     */
    private int glId = 0;
    // scratch for the toroidal build: dustiness in [0,1] (blurred) + raw
    // surface Y (not blurred).
    private final float[] cpu = new float[SIZE * SIZE];
    /**
     * Only the builder thread touches cpu and cpuH, and the building flag allows one build at a
     * time; texels outside the current window keep values from earlier builds.
     */
    private final short[] cpuH = new short[SIZE * SIZE];
    private final float[] blurTmp = new float[SIZE * SIZE];

    /** Marker for a column without a surface in {@link #cpuH}. */
    private static final short NO_SURFACE = Short.MIN_VALUE;

    /** Rebuild when the centre moved this many blocks or the store
     *  generation changed, at most once per {@link #REBUILD_COOLDOWN_MS}. */
    private static final int REBUILD_HYSTERESIS_BLOCKS = 8;

    private static final long REBUILD_COOLDOWN_MS = 250;

    private int lastBuildX = Integer.MIN_VALUE;
    private int lastBuildZ = Integer.MIN_VALUE;
    private long lastBuildGen = -1;
    private long lastBuildMs = 0;
    private final AtomicBoolean building = new AtomicBoolean(false);
    private final AtomicReference<ByteBuffer> ready = new AtomicReference<>();

    private static final ExecutorService BUILDER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "plunderdust-field");
                t.setDaemon(true);
                return t;
            });

    private final TextureAccess access = new TextureAccess() {
        @Override
        public TextureType getType() {
            return TextureType.TEXTURE_2D;
        }

        @Override
        public IntSupplier getTextureId() {
            return DustFieldTexture.this::ensureId;
        }

        @Override
        public GlSampler getSampling() {
            // Linear filtering with repeat wrap, matching the toroidal layout.
            return GlSampler.LINEAR_REPEAT;
        }

    };

    public TextureAccess access() {
        return access;
    }

    /** Live GL id for diagnostics (0 before the texture is allocated). */
    public int debugGlId() {
        return glId;
    }

    /**
     * Runs on the GL thread whenever the sampler's id supplier is read. It allocates once;
     * glTexImage2D with null data reserves 512×512 RG16 storage, left undefined until the first
     * upload.
     */
    private int ensureId() {
        // Save and restore the current binding so whatever was bound before
        // this lazy allocation stays bound.
        int previousBinding = TextureBinding.save();
        try {
            if (glId == 0) {
                glId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RG16, SIZE, SIZE, 0,
                        GL30.GL_RG, GL11.GL_UNSIGNED_SHORT, (ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
                // Single mip level.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
                LOG.info("dust-field texture allocated (Iris bound the sampler): glId={}", glId);
            }
            return glId;
        } finally {
            TextureBinding.restore(previousBinding);
        }
    }

    /** In-place toroidal box blur of the dustiness grid ({@link #cpu}):
     *  separable, wrap-around sampling. */
    private void blurToroidal(int radius, int passes) {
        // Radius 5 gives an 11-tap average (inv = 1/11), so values in [0,1] stay in [0,1].
        // floorMod wraps the taps around the grid edge, matching the toroidal layout.
        float inv = 1f / (2 * radius + 1);
        for (int p = 0; p < passes; p++) {
            for (int z = 0; z < SIZE; z++) {
                int row = z * SIZE;
                for (int x = 0; x < SIZE; x++) {
                    float s = 0;
                    for (int k = -radius; k <= radius; k++) {
                        s += cpu[row + Math.floorMod(x + k, SIZE)];
                    }
                    blurTmp[row + x] = s * inv;
                }
            }
            // The vertical pass reads blurTmp and writes back into cpu, so each pass leaves its
            // result where the next pass and the encoder read it.
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    float s = 0;
                    for (int k = -radius; k <= radius; k++) {
                        s += blurTmp[Math.floorMod(z + k, SIZE) * SIZE + x];
                    }
                    cpu[z * SIZE + x] = s * inv;
                }
            }
        }
    }

    /**
     * Uploads a finished background build, then queues a new build around
     * the given centre when the centre moved far enough or the store
     * generation changed, subject to the cooldown and one build at a time.
     */
    public void tick(int centerX, int centerZ, DustSurfaceStore store) {
        // No build is queued before the texture exists, so nothing is built until a shader has
        // sampled mcw_ground.
        if (glId == 0) {
            return;
        }
        // Upload a finished background build from the render thread.
        ByteBuffer done = ready.getAndSet(null);
        if (done != null) {
            try {
                // Save/restore the binding around the upload so the caller's
                // bound texture is left untouched.
                int previousBinding = TextureBinding.save();
                try {
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                    // Alignment 1 and zeroed row and skip settings make GL read tightly packed
                    // 4-byte texels from the buffer start, whatever unpack state other code left.
                    GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
                    GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
                    GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
                    GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                    GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE,
                            GL30.GL_RG, GL11.GL_UNSIGNED_SHORT, done);
                } finally {
                    TextureBinding.restore(previousBinding);
                }
            } finally {
                // The 1 MB direct buffer is native memory; free it explicitly.
                MemoryUtil.memFree(done);
            }
        }
        if (store == null) {
            return;
        }
        long gen = store.generation();
        // Chebyshev distance: moving 5 east and 8 north gives 8, which meets the 8-block
        // hysteresis.
        int moved = Math.max(Math.abs(centerX - lastBuildX), Math.abs(centerZ - lastBuildZ));
        boolean want = moved >= REBUILD_HYSTERESIS_BLOCKS || gen != lastBuildGen;
        long now = System.currentTimeMillis();
        // compareAndSet admits one queued build at a time, and the cooldown allows at most four
        // per second.
        if (want && now - lastBuildMs >= REBUILD_COOLDOWN_MS && building.compareAndSet(false, true)) {
            // Update lastBuild* now so the next tick doesn't re-queue while
            // this runs.
            lastBuildX = centerX;
            lastBuildZ = centerZ;
            lastBuildGen = gen;
            lastBuildMs = now;
            BUILDER.execute(() -> {
                try {
                    buildAndPublish(centerX, centerZ, store);
                } catch (Throwable t) {
                    LOG.warn("dust-field build failed", t);
                } finally {
                    // Cleared even when the build throws, so a failure does not block later
                    // builds. It is not retried until the centre moves or the generation changes.
                    building.set(false);
                }
            });
        }
    }

    /**
     * Background build: fills the window around the centre from the store's
     * chunk snapshots, blurs the dustiness, encodes the RG16 image and
     * publishes it for the next tick's upload. No GL calls.
     */
    private void buildAndPublish(int centerX, int centerZ, DustSurfaceStore store) {
        DustChunkSnapshot snapCache = null;
        int snapCX = Integer.MIN_VALUE;
        int snapCZ = Integer.MIN_VALUE;
        int dustyCols = 0;
        // The 320-block window (-160..159) is narrower than the 512 grid, so no two columns of one
        // build share a texel.
        for (int dz = -WINDOW; dz < WINDOW; dz++) {
            int wz = centerZ + dz;
            int row = Math.floorMod(wz, SIZE) * SIZE;
            for (int dx = -WINDOW; dx < WINDOW; dx++) {
                // wx >> 4 and wx & 15 floor correctly for negatives: wx = -1 gives chunk -1, local
                // 15.
                int wx = centerX + dx;
                // snapshot cached per chunk: consecutive columns usually share one.
                DustChunkSnapshot snap = (snapCX == wx >> 4 && snapCZ == wz >> 4)
                        ? snapCache
                        : (snapCache = store.snapshot(snapCX = wx >> 4, snapCZ = wz >> 4));
                float dust = 0;
                short h = NO_SURFACE;
                // A null snapshot leaves that column with dustiness 0 and no surface.
                if (snap != null) {
                    byte k = snap.kindAt(wx & 15, wz & 15);
                    dust = DustChunkSnapshot.dustiness(k);
                    int hy = snap.heightAt(wx & 15, wz & 15);
                    h = hy == DustChunkSnapshot.HEIGHT_NONE ? NO_SURFACE : (short) hy;
                    if (dust > 0) {
                        dustyCols++;
                    }
                }
                int i = row + Math.floorMod(wx, SIZE);
                cpu[i] = dust;
                cpuH[i] = h;
            }
        }
        // Blur only the dustiness.
        blurToroidal(5, 2);
        // R = dustiness as 0..65535, G = surfaceY + GROUND_BIAS as uint16.
        int count = SIZE * SIZE;
        // 512 × 512 texels × 4 bytes (two uint16) = 1,048,576 bytes of native memory, freed by
        // tick() or by the next publish.
        ByteBuffer bb = MemoryUtil.memAlloc(count * 4);
        for (int i = 0; i < count; i++) {
            bb.putShort((short) DustGroundEncode.encodeDustiness(cpu[i]));
            bb.putShort((short) DustGroundEncode.encodeHeight(cpuH[i] == NO_SURFACE
                    ? DustChunkSnapshot.HEIGHT_NONE : cpuH[i]));
        }
        bb.flip();
        // Publish the newest build; an older one not yet uploaded is dropped.
        ByteBuffer stale = ready.getAndSet(bb);
        if (stale != null) {
            MemoryUtil.memFree(stale);
        }
        if (buildCount++ < 8) {
            LOG.info("dust-field build #{} around {},{}: dustyCols={} of {}x{} window", buildCount, centerX, centerZ, dustyCols, WINDOW * 2, WINDOW * 2);
        }
    }
}
