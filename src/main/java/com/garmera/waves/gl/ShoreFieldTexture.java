package com.garmera.waves.gl;

import com.garmera.engine.texture.TextureBinding;
import com.garmera.waves.PlunderWaves;
import com.garmera.waves.api.PlunderWaterData;
import com.garmera.waves.classify.ChunkWaterSnapshot;
import com.garmera.waves.classify.SnapshotStore;
import com.garmera.waves.classify.WaterColumnCache;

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
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ShoreFieldTexture {

    public static final ShoreFieldTexture INSTANCE = new ShoreFieldTexture();
    private static final Logger LOG = LoggerFactory.getLogger("windlink/water/shorefield");
    private int buildCount = 0;

    public static final String SAMPLER_NAME = "mcw_water";
    /**
     * Texels are addressed by world X/Z modulo 512, so world coordinates map straight onto texels
     * and REPEAT sampling lines up with the world.
     */
    public static final int SIZE = 512;
    /**
     * The classified square is 320 × 320 blocks, which fits inside 512. Texels outside it keep
     * whatever earlier builds left there.
     */
    private static final int WINDOW = 160; // classify ±160 blocks around the center

    private int glId = 0;

    public TextureAccess access() {
        return access;
    }

    public int debugGlId() {
        return glId;
    }

    /**
     * These arrays are only written on the single builder thread. blurTmp is shared by both blurs,
     * which therefore must never run at the same time.
     */
    private final float[] cpu = new float[SIZE * SIZE];      // normalized shore/open field
    private final float[] cpuH = new float[SIZE * SIZE];     // water surface Y per column
    private final byte[] cpuC = new byte[SIZE * SIZE];      // payload bits 0..2 (class 0..7)
    private final byte[] cpuS = new byte[SIZE * SIZE];      // payload bits 3..5 (shore distance 0..7)
    private final float[] blurTmp = new float[SIZE * SIZE];

    // Hysteresis: rebuild only after the center has moved at least this many blocks.
    private static final int REBUILD_HYSTERESIS_BLOCKS = 8;
    // Minimum time between rebuild starts.
    private static final long REBUILD_COOLDOWN_MS = 250L;
    private int lastBuildX = Integer.MIN_VALUE, lastBuildZ = Integer.MIN_VALUE;
    private long lastBuildGen = -1L;
    private long lastBuildMs = 0L;                           // start time of the last build
    // Single in-flight build. The builder packs the float payloads into `ready`; the render
    // thread drains it with one direct glTexSubImage2D — the atomic ownership handoff is the only sync.
    private final AtomicBoolean building =
            new AtomicBoolean(false);
    private final AtomicReference<ByteBuffer> ready =
            new AtomicReference<>();
    private static final ExecutorService BUILDER =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "plunderwaves-shorefield");
                t.setDaemon(true);
                return t;
            });

    private final TextureAccess access = new TextureAccess() {
        @Override public TextureType getType() { return TextureType.TEXTURE_2D; }
        @Override public IntSupplier getTextureId() { return ShoreFieldTexture.this::ensureId; }
        @Override public GlSampler getSampling() { return GlSampler.LINEAR_REPEAT; }
    };

    /** Lazily allocates the texture on first use. */
    private int ensureId() {
        int prev = TextureBinding.save();
        try {
            if (glId == 0) {
                glId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, SIZE, SIZE, 0,
                        GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
                // REPEAT: the field is stored toroidally, so wrapped sampling stays seamless.
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
                LOG.info("shore-field texture allocated (Iris bound the sampler): glId={}", glId);
            }
            return glId;
        } finally {
            TextureBinding.restore(prev);
        }
    }

    /** Separable box blur with toroidal wrap. radius px tap, passes repetitions (≈ Gaussian). */
    private void blurToroidal(int radius, int passes) {
        // With radius 5 there are 11 taps, so inv = 1/11. Two box passes give a smoother, roughly
        // triangular falloff.
        final float inv = 1f / (2 * radius + 1);
        for (int pass = 0; pass < passes; pass++) {
            // horizontal (source: cpu → blurTmp)
            for (int z = 0; z < SIZE; z++) {
                int row = z * SIZE;
                for (int x = 0; x < SIZE; x++) {
                    float sum = 0f;
                    for (int k = -radius; k <= radius; k++) {
                        sum += cpu[row + Math.floorMod(x + k, SIZE)];
                    }
                    blurTmp[row + x] = sum * inv;
                }
            }
            // vertical (source: blurTmp → cpu), toroidal wrap
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    float sum = 0f;
                    for (int k = -radius; k <= radius; k++) {
                        sum += blurTmp[Math.floorMod(z + k, SIZE) * SIZE + x];
                    }
                    cpu[z * SIZE + x] = sum * inv;
                }
            }
        }
    }

    /** Like {@link #blurToroidal} but averages only positive (water) heights.
     *  Zero means "no water"; such texels are skipped rather than averaged in as zero height. */
    private void blurHeightsWeighted(int radius, int passes) {
        for (int pass = 0; pass < passes; pass++) {
            // horizontal (source: cpuH → blurTmp)
            for (int z = 0; z < SIZE; z++) {
                int row = z * SIZE;
                for (int x = 0; x < SIZE; x++) {
                    float sum = 0f;
                    float w = 0f;
                    for (int k = -radius; k <= radius; k++) {
                        float h = cpuH[row + Math.floorMod(x + k, SIZE)];
                        // A texel with no water within ±5 stays 0. A land texel next to water
                        // takes the mean height of that water, so G can be non-zero off the water.
                        if (h > 0f) {
                            sum += h;
                            w += 1f;
                        }
                    }
                    blurTmp[row + x] = (w > 0f) ? (sum / w) : 0f;
                }
            }
            // vertical (source: blurTmp → cpuH), toroidal wrap
            for (int x = 0; x < SIZE; x++) {
                for (int z = 0; z < SIZE; z++) {
                    float sum = 0f;
                    float w = 0f;
                    for (int k = -radius; k <= radius; k++) {
                        float h = blurTmp[Math.floorMod(z + k, SIZE) * SIZE + x];
                        if (h > 0f) {
                            sum += h;
                            w += 1f;
                        }
                    }
                    cpuH[z * SIZE + x] = (w > 0f) ? (sum / w) : 0f;
                }
            }
        }
    }

    /** Render-thread entry. Uploads any ready background build; decides whether to start
     *  another once the center has moved or the classifier cache has changed generation. */
    public void tick(int centerX, int centerZ) {
        // No build starts before the sampler has first asked for the texture id.
        if (glId == 0) return;                   // texture not allocated yet
        drainReadyUpload();

        WaterColumnCache cache = PlunderWaves.classifierCacheOrNull();
        if (cache == null) return;
        long gen = cache.generation();
        // Movement is measured as the larger axis offset. For example, moving from (100,100) to
        // (105,108) gives 8, which triggers a rebuild.
        int moved = Math.max(Math.abs(centerX - lastBuildX), Math.abs(centerZ - lastBuildZ));
        boolean want = (moved >= REBUILD_HYSTERESIS_BLOCKS) || (gen != lastBuildGen);
        long now = System.currentTimeMillis();
        // The cooldown counts from the start of the last build, not from its end.
        if (!want || (now - lastBuildMs) < REBUILD_COOLDOWN_MS) return;
        // The last-build fields are updated only after the flag is won, so a tick skipped here
        // simply retries on the next tick.
        if (!building.compareAndSet(false, true)) return;   // previous build still running
        lastBuildX = centerX;
        lastBuildZ = centerZ;
        lastBuildGen = gen;
        lastBuildMs = now;
        BUILDER.execute(() -> {
            try {
                buildAndPublish(centerX, centerZ, cache);
            } catch (Throwable t) {
                LOG.warn("shore-field build failed", t);
            } finally {
                // The flag is cleared even after a failure, so one bad build cannot block all
                // later builds.
                building.set(false);
            }
        });
    }

    /** Uploads a finished build, if any, without starting a new one. */
    public void flushPendingUpload() {
        if (glId == 0) return;
        drainReadyUpload();
    }

    /** Clears the field to the neutral all-zero payload and forces the next tick to rebuild.
     *  The actual upload rides the normal ready-drain below. */
    public void publishNeutral() {
        if (glId == 0) return;
        // Force the next tick to rebuild.
        lastBuildGen = -1L;
        lastBuildX = Integer.MIN_VALUE;
        lastBuildZ = Integer.MIN_VALUE;
        // Queue a calloc'd all-zero upload through the same builder slot so it interleaves safely
        // with any in-flight real build (a stale build landing after this just overwrites it).
        BUILDER.execute(() -> {
            // memCalloc returns zeroed memory: 512 × 512 texels × 4 bytes = 1 MiB.
            ByteBuffer zero = MemoryUtil.memCalloc(SIZE * SIZE, 4);
            // Whoever replaces a pending buffer owns the old one and must free it.
            ByteBuffer stale = ready.getAndSet(zero);
            if (stale != null) MemoryUtil.memFree(stale);
        });
    }

    /** Upload a ready field (if any) and free its buffer. */
    private void drainReadyUpload() {
        // Taking the buffer out of the slot makes the render thread its sole owner. It is freed
        // even if the upload throws.
        ByteBuffer done = ready.getAndSet(null);
        if (done == null) return;
        try {
            int prev = TextureBinding.save();
            try {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                // Each 512-texel row is 2048 bytes, so alignment 1 costs nothing. The other unpack
                // settings are reset so state left by other code cannot shift the read.
                GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
                GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
                GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
                GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE, GL11.GL_RGBA,
                        GL11.GL_UNSIGNED_BYTE, done);
            } finally {
                TextureBinding.restore(prev);
            }
        } finally {
            MemoryUtil.memFree(done);
        }
    }

    /**
     * Background classification + blur + pack + queue the upload. Runs on the builder thread;
     * no GL calls here.
     */
    private void buildAndPublish(int centerX, int centerZ, WaterColumnCache cache) {
        // Caches the most recently looked-up chunk snapshot.
        SnapshotStore store =
                PlunderWaves.snapshotStoreOrNull();
        ChunkWaterSnapshot snapCache = null;
        int snapCX = Integer.MIN_VALUE, snapCZ = Integer.MIN_VALUE;

        // Stats for the debug log.
        int classified = 0; float maxShore = 0f;
        for (int dz = -WINDOW; dz < WINDOW; dz++) {
            int wz = centerZ + dz;
            // floorMod keeps negative coordinates in range; for example, wz = -1 maps to row 511.
            int row = Math.floorMod(wz, SIZE) * SIZE;
            for (int dx = -WINDOW; dx < WINDOW; dx++) {
                int wx = centerX + dx;
                int p = cache.payloadAt(wx, wz);                   // negative = not water
                // Example: p = 43 (binary 101011) gives B = 3, A = 5 and shore = 5/7 ≈ 0.71, which
                // packs to R = 182 before blurring.
                float shore = (p >= 0) ? ((p >> PlunderWaterData.SHORE_DIST_SHIFT) & PlunderWaterData.SHORE_DIST_MASK) / (float) PlunderWaterData.SHORE_OPEN : 0f; // R: 1 open → 0 shore (water only)
                if (p >= 0) { classified++; if (shore > maxShore) maxShore = shore; }
                cpu[row + Math.floorMod(wx, SIZE)] = shore;
                cpuC[row + Math.floorMod(wx, SIZE)] = (byte) (p >= 0 ? (p & PlunderWaterData.CLASS_MASK) : 0);
                cpuS[row + Math.floorMod(wx, SIZE)] = (byte) (p >= 0 ? ((p >> PlunderWaterData.SHORE_DIST_SHIFT) & PlunderWaterData.SHORE_DIST_MASK) : 0);
                float h = 0f;
                if (p >= 0 && store != null) {
                    ChunkWaterSnapshot snap;
                    // X varies fastest, so runs of up to 16 columns share one chunk and one
                    // snapshot lookup. The shift and mask also hold for negatives; for example, wx
                    // = -1 is chunk -1, local 15.
                    if (snapCX == (wx >> 4) && snapCZ == (wz >> 4)) {
                        snap = snapCache;
                    } else {
                        snapCX = wx >> 4; snapCZ = wz >> 4;
                        snap = snapCache = store.snapshot(snapCX, snapCZ);
                    }
                    if (snap != null && snap.isWater(wx & 15, wz & 15)) {
                        // Water heights are clamped to 1..255 so they fit a byte and never read as
                        // 0, which means no water.
                        h = Math.max(1f, Math.min(255f, snap.surfaceAt(wx & 15, wz & 15)));
                    }
                }
                cpuH[row + Math.floorMod(wx, SIZE)] = h;
            }
        }
        // Soften everything so the boundary/anim are smooth gradients and the height fades smoothly.
        blurToroidal(5, 2);              // shoreness blur
        blurHeightsWeighted(5, 2);       // height blur over water only (±5 blocks, two passes)
        // Pack the final texel bytes (RGBA order) into a single direct buffer for the render-thread upload.
        ByteBuffer bb = MemoryUtil.memAlloc(cpu.length * 4);
        for (int i = 0; i < cpu.length; i++) {
            int v = Math.round(cpu[i] * 255f);
            bb.put((byte) (v < 0 ? 0 : v > 255 ? 255 : v));              // R shore
            int hv = Math.round(cpuH[i]);
            bb.put((byte) (hv < 0 ? 0 : hv > 255 ? 255 : hv));           // G height 1..255, 0 = no water nearby
            bb.put(cpuC[i]);                                             // B payload bits 0..2
            bb.put(cpuS[i]);                                             // A payload bits 3..5
        }
        // flip sets position 0 and the limit to the written length, which the upload reads from.
        bb.flip();
        ByteBuffer stale = ready.getAndSet(bb);
        if (stale != null) MemoryUtil.memFree(stale); // never uploaded; drop it
        // Only the first eight builds are logged.
        if (buildCount++ < 8) LOG.info(
                    "shore-field build #{} around {},{}: classifiedCols={} maxShore={} (1.0=open water)",
                    buildCount, centerX, centerZ, classified, maxShore);
    }
}
