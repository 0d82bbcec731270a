package com.garmera.dust;

import com.garmera.engine.event.BlockChangeBus;
import com.garmera.engine.util.Columns;
import com.garmera.engine.util.TickTimings;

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
 * Composition root for dust: wires chunk and block-change events to surface capture and drives
 * [DustFieldTexture] + [DustSpawner] every client tick.
 */
public final class DustSystem {
  private DustSystem() {}

  private static final Logger LOG = LoggerFactory.getLogger("windlink/dust");

  /** Max chunk snapshots captured per client tick, bounding main-thread cost. */
  private static final int MAX_CAPTURES_PER_TICK = 8;

  /** Max queued chunks (re)evaluated per tick, including ones that yield no snapshot. */
  private static final int MAX_SCANS_PER_TICK = 32;

  /**
   * One store shared by the field texture and the spawner. It is cleared on disconnect and
   * whenever the level changes.
   */
  private static final DustSurfaceStore STORE = new DustSurfaceStore();

  /** Chunks awaiting surface capture. */
  private static final Set<Long> PENDING = ConcurrentHashMap.newKeySet();

  private static boolean initialized = false;
  private static ClientLevel lastWorld;

  public static DustSurfaceStore store() {
    return STORE;
  }

  /** Once, at client init. Safe before a world exists (listeners are inert until events fire). */
  public static void init() {
    // A repeat call would register every listener a second time.
    if (initialized) return;
    initialized = true;
    // block changes mark their chunk for recapture
    BlockChangeBus.subscribe(DustSystem::onBlockChanged);

    // the grain particle type + factory
    DustParticles.registerTypes();
    DustParticles.registerFactories();
    // resource-pack palette re-sample for the grain tints
    DustPalette.register();

    // chunk events mark the capture queue, onTick drains it
    ClientChunkEvents.CHUNK_LOAD.register(
        (world, chunk) -> {
          // Runs before the add, so a level switch clears the old queue rather than the new
          // chunk's key.
          trackLevel(world);
          PENDING.add(Columns.chunkKey(chunk.getPos().x(), chunk.getPos().z()));
        });
    ClientChunkEvents.CHUNK_UNLOAD.register(
        (world, chunk) -> {
          PENDING.remove(Columns.chunkKey(chunk.getPos().x(), chunk.getPos().z()));
          STORE.remove(chunk.getPos().x(), chunk.getPos().z());
        });
    ClientPlayConnectionEvents.DISCONNECT.register(
        (handler, client) -> {
          // drop everything on disconnect
          PENDING.clear();
          STORE.clear();
        });
    ClientTickEvents.END_CLIENT_TICK.register(DustSystem::onTick);
    LOG.info("WindLink dust online: surface capture + mcw_ground (RG16 512 toroidal) + sand grains.");
  }

  /** Write-side enqueue from a block change; subscribed to BlockChangeBus in [init]. */
  public static void onBlockChanged(int chunkX, int chunkZ) {
    // Block changes arriving before init are dropped.
    if (initialized) PENDING.add(Columns.chunkKey(chunkX, chunkZ));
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
    if (world == null || client.player == null) return;
    long t0 = System.nanoTime();

    // ---- capture: drain the dirty queue under a per-tick budget ----
    int captured = 0;
    int scanned = 0;
    Iterator<Long> it = PENDING.iterator();
    // At most 8 snapshots and 32 dequeued keys per tick. The remaining keys wait for later ticks.
    while (captured < MAX_CAPTURES_PER_TICK && scanned < MAX_SCANS_PER_TICK && it.hasNext()) {
      long key = it.next();
      // Removed before capture, so a chunk that fails or is skipped is not retried until it is
      // queued again.
      it.remove();
      scanned++;
      if (capture(world, Columns.keyX(key), Columns.keyZ(key))) captured++;
    }
    TickTimings.capturedDust(captured);

    long tField = System.nanoTime();
    // The field updates before the spawner, so both use the same snapshots this tick.
    DustFieldTexture.INSTANCE.tick(client.player.getBlockX(), client.player.getBlockZ(), STORE);
    TickTimings.dustField(System.nanoTime() - tField);
    // spawn wind driven grains over the fresh snapshots (after the field so heights match)
    DustSpawner.tick(client, STORE);
    TickTimings.dustTick(System.nanoTime() - t0);
  }

  /**
   * @return true if a snapshot was captured (false = ceiling dimension, missing/empty chunk or
   *     failure)
   */
  private static boolean capture(ClientLevel world, int cx, int cz) {
    try {
      // Dimensions with a ceiling never get a snapshot, so no grains spawn there.
      if (world.dimensionType().hasCeiling()) return false;
      LevelChunk chunk = world.getChunk(cx, cz);
      if (chunk == null || chunk.isEmpty()) return false;
      STORE.put(cx, cz, DustChunkSnapshot.capture(chunk));
      return true;
    } catch (Throwable t) {
      LOG.debug("dust surface capture failed at chunk {},{}", cx, cz, t);
      return false;
    }
  }
}
