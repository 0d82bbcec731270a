/*
 * Drives the light pipeline from the client tick. Chunk loads, block changes and a rotating sweep
 * queue chunk columns, and each tick captures a budgeted number of their sections into the shared
 * store. A single background thread rebuilds the atlas from that store. A finished build is handed
 * back through READY and uploaded to the GPU textures on a later tick, after which the cell
 * metadata is written and publishing turns on. A vertical rebase or switching the feature off
 * zeroes the metadata while publishing.
 */
package com.garmera.light;

import com.garmera.engine.util.TickTimings;
import com.garmera.engine.util.Columns;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LightSystem {
    private LightSystem() {}

    private static final Logger LOG = LoggerFactory.getLogger("plunderlight");

    /**
     * These fields are written by the settings screen and the config loader, hence volatile;
     * out-of-range values are clamped again where they are used.
     */
    public static volatile boolean ENABLED = false;
    public static volatile int CAPTURE_BUDGET = 16;
    public static volatile int MAX_SOURCES = 512;

    private static final long REBUILD_COOLDOWN_MS = 250L;
    private static final int MOVE_HYSTERESIS_XZ = 8;
    private static final int REBASE_HYSTERESIS_Y = 8;

    private static final LightSectionStore STORE = new LightSectionStore();
    private static final Set<Long> PENDING = ConcurrentHashMap.newKeySet();
    private static final LightAtlasBuilder BUILDER = new LightAtlasBuilder();
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "plunderlight-atlas");
        t.setDaemon(true);
        return t;
    });
    /**
     * BUILDING is true while a worker build runs, and READY is true while its buffers wait for
     * upload. A new build never starts while READY is set, and an upload never happens while
     * BUILDING is set, so the builder's buffers are never rewritten during an upload.
     */
    private static final AtomicBoolean BUILDING = new AtomicBoolean(false);
    private static final AtomicBoolean READY = new AtomicBoolean(false);

    private static boolean initialized = false;

    private static int voxBaseY = Integer.MIN_VALUE;
    private static int lastBuildX = Integer.MIN_VALUE;
    private static int lastBuildZ = Integer.MIN_VALUE;
    private static long lastBuildGen = -1L;
    private static long lastBuildAtMs = 0L;
    /**
     * The worker writes this before setting READY, and the tick thread reads it after seeing
     * READY, so the metadata written at upload matches the base the buffers were built for.
     */
    private static volatile int builtBaseY = Integer.MIN_VALUE;
    private static boolean valid = false;
    private static int sweepPhase = 0;
    private static int uploads = 0;

    public static void init() {
        // Prevents the event listeners from being registered twice.
        if (initialized) {
            return;
        }
        initialized = true;

        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) ->
                PENDING.add(Columns.chunkKey(chunk.getPos().x(), chunk.getPos().z())));
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            PENDING.remove(Columns.chunkKey(chunk.getPos().x(), chunk.getPos().z()));
            // Removes every section across the whole world height, not only the current span,
            // because the base may have moved since the sections were captured.
            dropChunkSections(world, chunk.getPos().x(), chunk.getPos().z());
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            PENDING.clear();
            STORE.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(LightSystem::onTick);

        LOG.info("PlunderLight online: section capture + plunderLightVox (768 R8) + plunderLightCell (256x160 RGBA8).");
    }

    public static void onBlockChanged(int chunkX, int chunkZ) {
        // Changes reported before init are ignored; the whole column is queued for recapture, not
        // only the changed section.
        if (initialized) {
            PENDING.add(Columns.chunkKey(chunkX, chunkZ));
        }
    }

    public static int sectionsCached() {
        return STORE.size();
    }

    public static int lastSourceCount() {
        return BUILDER.lastSourceCount();
    }

    public static double lastBuildMs() {
        return BUILDER.lastBuildMs();
    }

    public static int currentBaseY() {
        return voxBaseY;
    }

    public static boolean isPublishing() {
        return valid;
    }

    public static int uploadCount() {
        return uploads;
    }

    private static void onTick(Minecraft client) {
        ClientLevel world = client.level;
        if (world == null || client.player == null || !ENABLED) {
            if (valid && LightCellTexture.INSTANCE.allocated()) {
                LightCellTexture.INSTANCE.zeroMeta();
                valid = false;
            }
            return;
        }

        long t0 = System.nanoTime();

        int camX = client.player.getBlockX();
        int camZ = client.player.getBlockZ();
        double camY = client.player.getEyePosition().y;

        int targetBase = LightAtlas.computeVoxBaseY(camY, world.getMaxY());
        // On the first tick, or when the target base moves by 8 or more blocks, the published data
        // is invalidated and lastBuildGen is set to -1. Generations are never negative, so this
        // forces a rebuild at the new base; smaller moves keep the old base.
        if (voxBaseY == Integer.MIN_VALUE || Math.abs(targetBase - voxBaseY) >= REBASE_HYSTERESIS_Y) {
            if (valid && LightCellTexture.INSTANCE.allocated()) {
                LightCellTexture.INSTANCE.zeroMeta();
            }
            valid = false;
            voxBaseY = targetBase;
            lastBuildGen = -1L;
        }

        sweep(world, camX, camZ);

        // The budget counts captured sections, not columns, and is checked only between columns,
        // so one column can push the total past it. Each key is removed before its capture, so a
        // failed column is retried only when the sweep or an event queues it again.
        int budget = Math.max(1, Math.min(64, CAPTURE_BUDGET));
        int captured = 0;
        Iterator<Long> it = PENDING.iterator();
        while (captured < budget && it.hasNext()) {
            long key = it.next();
            it.remove();
            captured += captureChunkSections(world, Columns.keyX(key), Columns.keyZ(key));
        }

        // Uploads run only after both textures exist; until then READY stays set and no new build
        // starts.
        if (READY.get() && !BUILDING.get()
                && LightVoxTexture.INSTANCE.allocated() && LightCellTexture.INSTANCE.allocated()) {
            READY.set(false);
            LightVoxTexture.INSTANCE.upload(BUILDER.voxBuffer());
            LightCellTexture.INSTANCE.upload(BUILDER.cellBuffer());
            LightCellTexture.INSTANCE.writeMeta(builtBaseY);
            valid = true;
            uploads++;
        }

        // Movement is the larger of the x and z distances, so going from (0,0) to (5,7) does not
        // trigger a build, but going to (0,8) does.
        boolean moved = lastBuildX == Integer.MIN_VALUE
                || Math.max(Math.abs(camX - lastBuildX), Math.abs(camZ - lastBuildZ)) >= MOVE_HYSTERESIS_XZ;
        boolean dirty = STORE.generation() != lastBuildGen;
        long now = System.currentTimeMillis();
        if ((moved || dirty) && (now - lastBuildAtMs) >= REBUILD_COOLDOWN_MS
                && !READY.get() && BUILDING.compareAndSet(false, true)) {
            lastBuildX = camX;
            lastBuildZ = camZ;
            // The generation is recorded before the worker starts, so any section captured during
            // the build makes the store dirty again and triggers another build once the 250 ms
            // cooldown has passed.
            lastBuildGen = STORE.generation();
            lastBuildAtMs = now;
            // The base is copied into the task so that a rebase during the build does not affect
            // it; builtBaseY then records which base the buffers belong to.
            int base = voxBaseY;
            int maxSrc = Math.max(16, Math.min(2048, MAX_SOURCES));
            WORKER.submit(() -> {
                try {
                    BUILDER.build(STORE, camX, camZ, base, maxSrc);
                    builtBaseY = base;
                    READY.set(true);
                } catch (Throwable t) {
                    LOG.warn("light atlas build failed", t);
                } finally {
                    BUILDING.set(false);
                }
            });
        }

        TickTimings.lightTick(System.nanoTime() - t0);
    }

    private static void sweep(ClientLevel world, int camX, int camZ) {
        // each tick checks one of every 8 chunk rows for uncaptured sections
        sweepPhase = (sweepPhase + 1) & 7;
        // The window covers 48 blocks on each side of the camera, converted to chunk indices with
        // floor division so negative coordinates round down; camX = 100 gives chunks 3 through 9.
        int c0x = Math.floorDiv(camX - 48, 16);
        int c1x = Math.floorDiv(camX + 48 - 1, 16);
        int c0z = Math.floorDiv(camZ - 48, 16);
        int c1z = Math.floorDiv(camZ + 48 - 1, 16);
        int sy0 = Math.floorDiv(voxBaseY, 16);
        int sy1 = Math.floorDiv(voxBaseY + LightAtlas.CELL_SPAN_Y - 1, 16);
        int minSy = world.getMinSectionY();
        for (int cz = c0z; cz <= c1z; cz++) {
            if (((cz - c0z) & 7) != sweepPhase) {
                continue;
            }
            for (int cx = c0x; cx <= c1x; cx++) {
                // One missing section is enough to queue the column, since a capture refreshes
                // every section in the span together.
                for (int sy = Math.max(sy0, minSy); sy <= sy1; sy++) {
                    if (!STORE.has(cx, sy, cz)) {
                        PENDING.add(Columns.chunkKey(cx, cz));
                        break;
                    }
                }
            }
        }
    }

    private static int captureChunkSections(ClientLevel world, int cx, int cz) {
        try {
            LevelChunk chunk = world.getChunk(cx, cz);
            if (chunk == null || chunk.isEmpty()) {
                return 0;
            }
            // Captures only the sections in the vertical span that starts at the vox base, clamped
            // to the world bottom, and skips indices outside the world. Empty sections are stored
            // too, so the sweep treats them as present.
            int sy0 = Math.max(Math.floorDiv(voxBaseY, 16), world.getMinSectionY());
            int sy1 = Math.floorDiv(voxBaseY + LightAtlas.CELL_SPAN_Y - 1, 16);
            int n = 0;
            for (int sy = sy0; sy <= sy1; sy++) {
                int idx = world.getSectionIndexFromSectionY(sy);
                if (idx < 0 || idx >= world.getSectionsCount()) {
                    continue;
                }
                STORE.put(cx, sy, cz, LightSectionSnapshot.capture(chunk.getSection(idx)));
                n++;
            }
            return n;
        } catch (Throwable t) {
            LOG.debug("light section capture failed at chunk {},{}", cx, cz, t);
            return 0;
        }
    }

    private static void dropChunkSections(ClientLevel world, int cx, int cz) {
        int minSy = world.getMinSectionY();
        int maxSy = minSy + world.getSectionsCount() - 1;
        for (int sy = minSy; sy <= maxSy; sy++) {
            STORE.remove(cx, sy, cz);
        }
    }
}
