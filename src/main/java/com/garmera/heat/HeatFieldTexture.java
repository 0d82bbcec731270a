package com.garmera.heat;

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
 * The centre-following, toroidal heat field exposed to shaders through Iris as the
 * {@code mcw_heat} sampler.
 *
 * <p>The build runs on a single-thread executor that packs the window around the centre
 * from a {@link HeatSourceStore} into a direct {@link ByteBuffer}; the main thread then
 * uploads it with {@code glTexSubImage2D} via the ready/upload handshake, where the
 * binding save/restore lives.
 *
 * <p>Each texel is {@code RG16}: the first channel holds the heat intensity (0..1) and the
 * second the biased source world Y ({@code y + 2048}, see {@link HeatField#encodeBaseY}).
 */
public final class HeatFieldTexture {

    public static final HeatFieldTexture INSTANCE = new HeatFieldTexture();

    private static final Logger LOG = LoggerFactory.getLogger("plunderheat/field");

    /** Name of the sampler the field is exposed under. */
    public static final String SAMPLER_NAME = "mcw_heat";

    /** Field resolution (texels per side). */
    public static final int SIZE = HeatField.SIZE;

    /** Half-width (blocks) of the square window rebuilt around the centre. */
    private static final int WINDOW = 160;

    /**
     * Separable box-blur radius applied to the per-column-max field before packing, softening
     * it into a diffuse ambient heat. {@code 0} disables blurring entirely.
     */
    private static final int BLUR_RADIUS = 1;

    /** Number of separable box-blur passes ({@code 0} disables blurring). */
    private static final int BLUR_PASSES = 1;

    /** GL texture id, allocated lazily by {@link #ensureId}. 0 until then. */
    private int glId = 0;
    /** CPU intensity accumulator (0..1), reused across builds to avoid allocation. */
    private final float[] cpu = new float[SIZE * SIZE];
    /** CPU biased source-Y accumulator, reused across builds alongside {@link #cpu}. */
    private final short[] cpuY = new short[SIZE * SIZE];
    /** Scratch buffer for the blur's horizontal pass, reused across builds. */
    private final float[] blurTmp = new float[SIZE * SIZE];
    /** Successful uploads -- the proof-of-life signal. */
    private int uploadCount = 0;
    /** Diagnostics from the last build. */
    private volatile int lastSourceCount = 0;
    private volatile double lastBuildMs = 0;

    /** Minimum follow distance (blocks) before a rebuild is considered. */
    private static final int REBUILD_HYSTERESIS_BLOCKS = 8;
    /** Minimum interval (ms) between builds. */
    private static final long REBUILD_COOLDOWN_MS = 250L;

    /**
     * Centre of the last dispatched build. {@code Integer.MIN_VALUE} = "never built";
     * paired with {@link #lastBuildGen} == -1.
     */
    private int lastBuildX = Integer.MIN_VALUE;
    private int lastBuildZ = Integer.MIN_VALUE;
    /**
     * No store generation equals -1, since generations start at 0 and only grow. So the first tick
     * with a store always wants a build.
     */
    private long lastBuildGen = -1;
    /**
     * Starting at 0 means the first build is never held back by the cooldown.
     */
    private long lastBuildMsAt = 0L;

    /** Single-flight guard; the worker clears it when it finishes (success or failure). */
    private final AtomicBoolean building = new AtomicBoolean(false);

    /**
     * Finished build waiting for the main thread's {@code glTexSubImage2D}. The worker sets
     * it; {@link #tick} takes it ({@code getAndSet(null)}) and uploads. Single-slot -- a
     * newer build supersedes an un-uploaded one.
     */
    private final AtomicReference<ByteBuffer> ready = new AtomicReference<>();

    /** Single-thread build executor: keeps the field build off the render thread. */
    private static final ExecutorService BUILDER =
            Executors.newSingleThreadExecutor(r -> {
                // A daemon thread never keeps the JVM alive at shutdown.
                Thread t = new Thread(r, "plunderheat-field");
                t.setDaemon(true);
                return t;
            });

    /** TEXTURE_2D access to the heat field. */
    private final TextureAccess access = new TextureAccess() {
        @Override public TextureType getType() { return TextureType.TEXTURE_2D; }
        // Iris asks for the id through this supplier, so the first sampler query allocates the
        // texture. Until then tick uploads nothing.
        @Override public IntSupplier getTextureId() { return HeatFieldTexture.this::ensureId; }
        // LINEAR + REPEAT (toroidal wrap).
        @Override public GlSampler getSampling() { return GlSampler.LINEAR_REPEAT; }
    };

    public TextureAccess access() { return access; }

    /** Live GL texture id, or 0 before it is allocated. */
    public int debugGlId() { return glId; }

    /** Whether the texture exists and has received at least one upload. */
    public boolean isPublishing() { return glId != 0 && uploadCount > 0; }

    public int lastSourceCount() { return lastSourceCount; }
    public double lastBuildMs() { return lastBuildMs; }
    public int uploadCount() { return uploadCount; }

    /**
     * Allocate the GL texture on first call and return its id, restoring the previous
     * texture binding afterwards.
     */
    @SuppressWarnings("resource")
    private int ensureId() {
        // Restoring in finally leaves the caller's bound texture untouched, even when allocation
        // throws.
        int previousBinding = TextureBinding.save();
        try {
            if (glId == 0) {
                glId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                // Two 16-bit channels per texel: internal format RG16, format RG, type
                // UNSIGNED_SHORT, so the Y channel is not capped to 8 bits.
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_RG16, SIZE, SIZE, 0,
                        GL30.GL_RG, GL11.GL_UNSIGNED_SHORT, (ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                // REPEAT both axes -- toroidal wrap.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
                // Only level 0 is ever defined, so the texture never expects further mip levels.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
                LOG.info("heat-field texture allocated (Iris bound the sampler): glId={}", glId);
            }
            return glId;
        } finally {
            TextureBinding.restore(previousBinding);
        }
    }

    /**
     * Per-tick entry. Uploads a finished build (main-thread {@code glTexSubImage2D}, then
     * frees the worker's direct buffer), then dispatches the next build to the worker when
     * one is due. A {@code null} store only uploads.
     */
    public void tick(int centerX, int centerZ, HeatSourceStore store,
                     int reach, float intensityScale, int maxSources) {
        // Nothing to upload into until ensureId has allocated the texture.
        if (glId == 0) return;

        // Upload first, off the previous iteration's worker output.
        ByteBuffer done = ready.getAndSet(null);
        // Once taken from ready, this thread owns done. The outer finally frees it even if the
        // upload throws.
        if (done != null) {
            try {
                int previousBinding = TextureBinding.save();
                try {
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                    // Resets unpack state that other GL code may leave set, so rows are read
                    // tightly packed as 512 * 4 bytes, starting at the buffer's beginning.
                    GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
                    GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
                    GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
                    GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                    // RG / UNSIGNED_SHORT, 4 bytes per texel: intensity then biased source Y.
                    GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE,
                            GL30.GL_RG, GL11.GL_UNSIGNED_SHORT, done);
                    // Counted only once the upload call has returned.
                    uploadCount++;
                } finally {
                    TextureBinding.restore(previousBinding);
                }
            } finally {
                MemoryUtil.memFree(done);
            }
        }

        if (store == null) return; // held texture keeps the last frame warm across a gap

        long gen = store.generation();
        // Rebuild on follow distance beyond hysteresis OR a store generation change,
        // rate-limited by REBUILD_COOLDOWN_MS.
        int moved = Math.max(Math.abs(centerX - lastBuildX), Math.abs(centerZ - lastBuildZ));
        boolean want = moved >= REBUILD_HYSTERESIS_BLOCKS || gen != lastBuildGen;
        long now = System.currentTimeMillis();
        // The last-build fields change only when a build is dispatched. A tick held back by the
        // cooldown or a running build therefore asks again on the next tick.
        if (want && now - lastBuildMsAt >= REBUILD_COOLDOWN_MS
                && building.compareAndSet(false, true)) {
            // Recorded at dispatch, not completion. A failed build is not retried until the centre
            // moves 8 blocks or the generation changes.
            lastBuildX = centerX;
            lastBuildZ = centerZ;
            lastBuildGen = gen;
            lastBuildMsAt = now;
            // Clamp the runtime-knob values here so the off-thread build works on fixed copies.
            final int clampedReach = Math.max(1, Math.min(32, reach));
            final float scale = Math.max(0.0f,
                Math.min(4.0f, intensityScale));
            final int cap = Math.max(16, maxSources);
            // One worker plus the building flag allow at most one build at a time. So cpu, cpuY
            // and blurTmp are touched by one thread only.
            BUILDER.execute(() -> {
                try {
                    buildAndPublish(centerX, centerZ, store, clampedReach, scale, cap);
                } catch (Throwable t) {
                    LOG.warn("heat-field build failed", t);
                } finally {
                    // Clearing the flag in finally keeps a thrown build from blocking every later
                    // one.
                    building.set(false);
                }
            });
        }
    }

    // ---- build (off-thread): direct-buffer packing -------------------------------------

    private void buildAndPublish(int centerX, int centerZ, HeatSourceStore store,
                                  int reach, float intensityScale, int maxSources) {
        final long t0 = System.nanoTime();
        final int window = 2 * WINDOW; // cells per window side

        // Clear the window, then stamp the source columns.
        final int cellMin = -window >> 1;
        // cellMin is -160, so offsets -160..159 are cleared. Only this 320x320 area is reset;
        // other texels keep what earlier builds wrote.
        for (int dz = cellMin; dz < window + cellMin; dz++) {
            final int row = HeatField.index(0, centerZ + dz);
            for (int dx = cellMin; dx < window + cellMin; dx++) {
                final int i = row + Math.floorMod(centerX + dx, SIZE);
                cpu[i] = 0f;
                cpuY[i] = 0;
            }
        }

        // These are the chunks overlapping the window, and >> 4 floors negatives. For example,
        // centerX 0 gives chunks -10..9: 20 chunks, 320 blocks.
        final int c0x = (centerX - (window >> 1)) >> 4;
        final int c1x = (centerX + (window >> 1) - 1) >> 4;
        final int c0z = (centerZ - (window >> 1)) >> 4;
        final int c1z = (centerZ + (window >> 1) - 1) >> 4;

        int sources = 0;
        sources:
        for (int cz = c0z; cz <= c1z; cz++) {
            for (int cx = c0x; cx <= c1x; cx++) {
                HeatChunkSnapshot snap = store.snapshot(cx, cz);
                // A chunk with no captured snapshot is skipped like an empty one.
                if (snap == null || snap.isEmpty()) continue;
                int baseX = cx << 4;
                int baseZ = cz << 4;
                for (int lz = 0; lz < 16; lz++) {
                    for (int lx = 0; lx < 16; lx++) {
                        int enc = snap.intensityAt(lx, lz);
                        if (enc == 0) continue; // no source in this column
                        int sx = baseX + lx;
                        int sz = baseZ + lz;
                        // Skip sources outside the window.
                        int dcx = sx - centerX;
                        int dcz = sz - centerZ;
                        // Edge chunks overhang the window when the centre is not chunk-aligned, so
                        // each column is tested on its own.
                        if (dcx < cellMin || dcx >= cellMin + window
                                || dcz < cellMin || dcz >= cellMin + window) {
                            continue;
                        }
                        // For example, an encoded 128 at scale 2 gives about 1.004, capped to 1.
                        float sInt = Math.min(1f, (enc / 255f) * intensityScale);
                        int encY = snap.baseYAt(lx, lz);
                        // Radius 1: the fall-off reaches zero at the neighbours, so only the
                        // source column itself is stamped; the blur spreads it.
                        splat(centerX, centerZ, sx, sz, sInt, encY, 1);
                        sources++;
                        // This ends the whole scan. Chunks are visited by ascending z, then x, so
                        // under the cap the sources toward low z and x are kept.
                        if (sources >= maxSources) break sources;
                    }
                }
            }
        }

        // Soften the per-column-max field into a diffuse ambient heat for an even wash.
        HeatField.boxBlurToroidal(cpu, blurTmp, SIZE, BLUR_RADIUS, BLUR_PASSES);

        // Pack the field into the two 16-bit channels -- first = quantised intensity, second =
        // the BIASED unsigned Y. The biased Y keeps below-zero sources in the bounded unsigned
        // channel (a signed short would wrap them up to the top of the build). Row-major
        // (index = z * SIZE + x) so the GL upload reads straight through.
        //noinspection resource
        ByteBuffer bb = MemoryUtil.memAlloc(cpu.length * 4);
        for (int i = 0; i < cpu.length; i++) {
            bb.putShort((short) HeatField.encodeIntensity(cpu[i]));
            // cpuY holds unsigned bits in a signed short. For example, 40000 is stored as -25536
            // and written back with the same 16 bits.
            bb.putShort(cpuY[i]);
        }
        // flip moves the position back to 0 with the limit at the end, so the upload reads the
        // whole field from the start.
        bb.flip();

        // Publish for the main-thread upload; free any older un-uploaded build's buffer.
        ByteBuffer stale = ready.getAndSet(bb);
        if (stale != null) MemoryUtil.memFree(stale);

        lastSourceCount = sources;
        lastBuildMs = (System.nanoTime() - t0) / 1_000_000.0;
        // Logs only while fewer than 8 uploads have happened.
        if (uploadCount < 8) {
            LOG.info("heat-field build around {},{}: {} source columns in the {}x{} window",
                centerX, centerZ, sources, window, window);
        }
    }

    /** Stamp a source's intensity over a {@code (2r+1)^2} footprint with linear fall-off;
     *  keep the max on overlap, and take the source's base-Y only where its intensity wins.
     *  Texels outside the window are skipped. */
    private void splat(int centerX, int centerZ, int sx, int sz, float intensity, int encY, int reach) {
        for (int dz = -reach; dz <= reach; dz++) {
            int wz = sz + dz;
            int rcz = wz - centerZ;
            // Keeps writes inside the window cleared this build, so a splat never lands on a texel
            // that was not reset.
            if (rcz < -WINDOW || rcz >= WINDOW) continue;
            int row = HeatField.index(0, wz);
            for (int dx = -reach; dx <= reach; dx++) {
                int wx = sx + dx;
                int rcx = wx - centerX;
                if (rcx < -WINDOW || rcx >= WINDOW) continue;
                // Euclidean distance. With reach 1 every neighbour is at distance 1 or more, so it
                // gets 0.
                double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                float contrib = intensity * HeatField.falloff(dist, reach);
                if (contrib <= 0f) continue;
                final int i = row + Math.floorMod(wx, SIZE);
                // strongest-source-wins (max), so an overlapping weaker source can't dim it;
                // keep this source's base-Y.
                if (contrib > cpu[i]) {
                    cpu[i] = contrib;
                    // encY is at most 65535, so the cast keeps all 16 bits.
                    cpuY[i] = (short) encY;
                }
            }
        }
    }
}
