package com.garmera.heat;

import com.garmera.engine.event.BlockChangeBus;
import com.garmera.engine.util.Columns;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Composition root for heat: wires chunk and block-change events to heat-source capture and
 * drives {@link HeatFieldTexture} every client tick. The public fields are the live knobs that
 * {@link HeatModule} saves, loads and edits.
 */
public final class HeatSystem {
    private HeatSystem() {}

    private static final Logger LOG = LoggerFactory.getLogger("windlink/heat");

    /** Master switch: while off nothing is captured and the field is left as it is. */
    public static volatile boolean ENABLED = true;
    /** Max chunks captured per client tick, bounding main-thread cost. */
    public static volatile int CAPTURE_BUDGET = 4;
    /** Heat reach in blocks, handed to the field build. */
    public static volatile int REACH = 10;
    /** Multiplier on every source's intensity in the field build. */
    public static volatile float INTENSITY_SCALE = 1.0f;
    /** Per-build cap on stamped source columns. */
    public static volatile int MAX_SOURCES = 4096;

    /**
     * One store read by the field build. It is cleared on disconnect and whenever the level
     * changes.
     */
    private static final HeatSourceStore STORE = new HeatSourceStore();

    /** Chunks awaiting heat-source capture. */
    private static final Set<Long> PENDING = ConcurrentHashMap.newKeySet();

    private static boolean initialized = false;
    private static ClientLevel lastWorld;

    /** Once, at client init. Safe before a world exists (listeners are inert until events fire). */
    public static void init() {
        // A repeat call would register every listener a second time.
        if (initialized) return;
        initialized = true;
        // block changes mark their chunk for recapture (placed and broken torches, flowing lava)
        BlockChangeBus.subscribe(HeatSystem::onBlockChanged);

        // chunk events mark the capture queue, onTick drains it
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            // Runs before the add, so a level switch clears the old queue rather than the new
            // chunk's key.
            trackLevel(world);
            PENDING.add(Columns.chunkKey(chunk.getPos().x(), chunk.getPos().z()));
        });
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            PENDING.remove(Columns.chunkKey(chunk.getPos().x(), chunk.getPos().z()));
            STORE.remove(chunk.getPos().x(), chunk.getPos().z());
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // drop everything on disconnect
            PENDING.clear();
            STORE.clear();
        });
        ClientTickEvents.END_CLIENT_TICK.register(HeatSystem::onTick);
        LOG.info("WindLink heat online: heat-source capture + mcw_heat (RG16 512 toroidal).");
    }

    /** Write-side enqueue from a block change; subscribed to BlockChangeBus in {@link #init}. */
    public static void onBlockChanged(int chunkX, int chunkZ) {
        // Block changes arriving before init are dropped.
        if (initialized) PENDING.add(Columns.chunkKey(chunkX, chunkZ));
    }

    public static boolean isPublishing() {
        return HeatFieldTexture.INSTANCE.isPublishing();
    }

    public static int chunksCached() {
        return STORE.size();
    }

    public static int lastSourceCount() {
        return HeatFieldTexture.INSTANCE.lastSourceCount();
    }

    public static double lastBuildMs() {
        return HeatFieldTexture.INSTANCE.lastBuildMs();
    }

    public static int uploadCount() {
        return HeatFieldTexture.INSTANCE.uploadCount();
    }

    private static void trackLevel(ClientLevel world) {
        // Also fires when the level becomes null, so leaving a world drops all queued and stored
        // chunks.
        if (world != lastWorld) {
            lastWorld = world;
            PENDING.clear();
            STORE.clear();
        }
    }

    private static void onTick(Minecraft client) {
        ClientLevel world = client.level;
        trackLevel(world);
        // While off the queue keeps filling, so switching back on captures what changed meanwhile.
        if (world == null || client.player == null || !ENABLED) return;

        // ---- capture: drain the dirty queue under the per-tick budget ----
        int taken = 0;
        Iterator<Long> it = PENDING.iterator();
        // Every dequeued key counts against the budget, captured or not; the rest wait for later
        // ticks.
        while (taken < CAPTURE_BUDGET && it.hasNext()) {
            long key = it.next();
            // Removed before capture, so a chunk that fails is not retried until it is queued
            // again.
            it.remove();
            taken++;
            capture(world, Columns.keyX(key), Columns.keyZ(key));
        }

        HeatFieldTexture.INSTANCE.tick(client.player.getBlockX(), client.player.getBlockZ(), STORE,
                REACH, INTENSITY_SCALE, MAX_SOURCES);
    }

    private static void capture(ClientLevel world, int cx, int cz) {
        try {
            LevelChunk chunk = world.getChunk(cx, cz);
            if (chunk == null || chunk.isEmpty()) return;
            STORE.put(cx, cz, HeatChunkSnapshot.capture(chunk));
        } catch (Throwable t) {
            LOG.debug("heat source capture failed at chunk {},{}", cx, cz, t);
        }
    }
}
