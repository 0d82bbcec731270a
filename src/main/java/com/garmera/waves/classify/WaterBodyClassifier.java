package com.garmera.waves.classify;

import com.garmera.engine.util.Columns;
import com.garmera.engine.util.TickTimings;
import com.garmera.waves.PlunderWavesConfig;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the water classification. The region scan runs off-thread; its result is published to a
 * {@link WaterColumnCache} that the renderer reads. Snapshot capture and scan triggering run on the
 * game thread.
 */
public final class WaterBodyClassifier {
    private static final Logger LOG = LoggerFactory.getLogger("windlink/water/classifier");

    /** Max chunks snapshotted per tick (bounds capture cost). */
    private static final int MAX_CAPTURES_PER_TICK = 8;
    /** Max pending chunks taken from the capture queue per tick (bounds the capture-queue drain cost). */
    private static final int MAX_SCANS_PER_TICK = 32;

    private final PlunderWavesConfig cfg;
    private final SnapshotStore store = new SnapshotStore();
    private final WaterColumnCache cache = new WaterColumnCache();
    private final RegionScan regionScan;
    /** Chunks awaiting snapshot capture. Concurrent because it is added to and drained from different call sites. */
    private final Set<Long> pendingCapture = ConcurrentHashMap.newKeySet();

    private ExecutorService worker;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean dirty = new AtomicBoolean(false);

    private volatile long lastScanAtMs = 0L;
    /**
     * Integer.MIN_VALUE means no scan centre has been requested yet; workerLoop returns without
     * scanning while centerCx still holds it.
     */
    private volatile int centerCx = Integer.MIN_VALUE, centerCz = Integer.MIN_VALUE;
    /** Bumped on world unload so a scan finishing after the world changed can't publish stale data. */
    private final AtomicLong worldEpoch = new AtomicLong();
    /** Memo of each chunk's tag signature, valid for the cache generation {@code memoGen}. Cleared
     *  whenever the generation changes. */
    private long memoGen = Long.MIN_VALUE;
    private final Long2LongOpenHashMap memoSig = new Long2LongOpenHashMap();
    /** Snapshot instance each memo signature was computed for. A chunk whose snapshot was replaced
     *  no longer matches by identity, so its signature is recomputed. */
    private final Long2ObjectOpenHashMap<ChunkWaterSnapshot> memoSnap = new Long2ObjectOpenHashMap<>();
    /** Player chunk last processed, to detect movement across ticks. Sentinel = never. */
    private int prevPlayerCx = Integer.MIN_VALUE, prevPlayerCz = Integer.MIN_VALUE;
    /** Ticks since the last re-validation pass. */
    private int revalCounter = 0;

    /** chunkKey -> tag signature the chunk was last handed out for rerender with. A chunk whose live
     *  signature differs must be re-rendered. Missing key reads as {@link #EMPTY_SIG}. Entries are
     *  dropped on chunk unload and block changes. */
    private final Long2LongOpenHashMap bakedSig = new Long2LongOpenHashMap();
    /** Cache generation the dirty-set was last fully processed for. Advanced only when a pass has
     *  scanned every key and the dirty queue is empty, so a budgeted pass resumes its scan instead of
     *  abandoning the unscanned tail. */
    private long lastRerenderGen = -1L;
    /** Resumable scan state: the ordered keys of the in-flight pass and where the last slice stopped. */
    private long scanGen = -1L;
    private long[] scanKeys = NO_CHUNKS;
    private int scanCursor = 0;
    /** Dirty chunks found by the scan that haven't been handed out yet (carried over when the take cap is hit). */
    private final LongArrayList scanDirty = new LongArrayList();

    /** Wall-time budget per scan slice. */
    private static final long SCAN_BUDGET_NS = 1_000_000L;

    private static final long EMPTY_SIG = 0L;

    private static final long[] NO_CHUNKS = new long[0];

    public WaterBodyClassifier(PlunderWavesConfig cfg) {
        this.cfg = cfg;
        this.regionScan = new RegionScan(cfg);
        this.bakedSig.defaultReturnValue(EMPTY_SIG);
    }

    public WaterColumnCache cache() { return cache; }

    public SnapshotStore store() { return store; }

    public void start() {
        // One daemon thread, so scans never overlap and the thread never blocks JVM exit. The
        // running flag keeps at most one workerLoop queued or running on it.
        this.worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "plunderwaves-classifier");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            return t;
        });
    }

    public void onWorldUnload() {
        // Bump before clearing so an in-flight scan's result is discarded, not published into the next world.
        worldEpoch.incrementAndGet();
        pendingCapture.clear();
        store.clear();
        cache.clear();
        bakedSig.clear();
        lastRerenderGen = -1L;
        scanGen = -1L;
        scanKeys = NO_CHUNKS;
        scanCursor = 0;
        scanDirty.clear();
        memoGen = Long.MIN_VALUE;
        memoSig.clear();
        memoSnap.clear();
        prevPlayerCx = prevPlayerCz = Integer.MIN_VALUE;
    }

    public void shutdown() {
        if (worker != null) worker.shutdownNow();
    }

    /** Marks the chunk loaded and queues it for capture from {@link #tick}. */
    public void onChunkLoad(int chunkX, int chunkZ) {
        store.markLoaded(chunkX, chunkZ);
        pendingCapture.add(Columns.chunkKey(chunkX, chunkZ));
    }

    /** Drops the chunk's snapshot and re-scans. */
    public void onChunkUnload(int chunkX, int chunkZ) {
        store.remove(chunkX, chunkZ);
        bakedSig.remove(Columns.chunkKey(chunkX, chunkZ));
        // Re-scans around the last requested centre, because no player position is passed in here.
        requestScan(centerCx, centerCz);
    }

    /** A block change can affect the chunk and its 3x3 neighbourhood, so mark all loaded ones for
     *  re-capture and re-scan. */
    public void onBlockChanged(int chunkX, int chunkZ) {
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                int cx = chunkX + dx, cz = chunkZ + dz;
                if (store.isLoaded(cx, cz)) {
                    long ck = Columns.chunkKey(cx, cz);
                    pendingCapture.add(ck);
                    bakedSig.remove(ck);
                }
            }
        }
        requestScan(centerCx, centerCz);
    }

    /**
     * Returns up to {@code max} water chunks whose tag signature under the current cache generation
     * differs from the one they were last handed out with, nearest-first when more are pending than
     * can be taken.
     */
    public long[] takeChunksNeedingRerender(int playerCx, int playerCz, int max) {
        long gen = cache.generation();
        // Nothing is handed out once a full pass has finished for this generation. An empty cache
        // still gets its pass, so chunks handed out with tags are handed out again without them.
        if (gen == lastRerenderGen) return NO_CHUNKS;

        // Start a new pass only when the cache generation changed; otherwise resume the previous scan.
        if (gen != scanGen) {
            scanGen = gen;
            scanCursor = 0;
            scanDirty.clear();
            Set<Long> waterKeys = store.waterChunkKeys();
            scanKeys = new long[waterKeys.size()];
            int n = 0;
            for (long ck : waterKeys) {
                if (n == scanKeys.length) break; // set grew while iterating
                scanKeys[n++] = ck;
            }
            // Trims unused trailing slots when the set shrank while it was being copied.
            if (n != scanKeys.length) scanKeys = Arrays.copyOf(scanKeys, n);
            sortNearestFirst(scanKeys, playerCx, playerCz);
        }

        // Bounded slice: resume the previous scan where it stopped.
        long tScan = System.nanoTime();
        while (scanCursor < scanKeys.length) {
            long ck = scanKeys[scanCursor++];
            int cx = Columns.keyX(ck), cz = Columns.keyZ(ck);
            ChunkWaterSnapshot snap = store.snapshot(cx, cz);
            if (snap != null) {
                long sig = cachedTagSignature(ck, snap, cx, cz, gen);
                // sig==0: no tagged water column in this chunk; it differs from a chunk's baked
                // signature only when that chunk was handed out with tags.
                if (bakedSig.get(ck) != sig) {
                    scanDirty.add(ck);
                }
            }
            // The budget is checked after each key, so every call advances the cursor by at least
            // one key and the pass always finishes eventually.
            if (System.nanoTime() - tScan > SCAN_BUDGET_NS) break;
        }
        boolean passComplete = scanCursor >= scanKeys.length;

        if (scanDirty.isEmpty()) {
            // The generation is marked done only when every key was scanned; a budget break leaves
            // it open so the next call resumes at scanCursor.
            if (passComplete) lastRerenderGen = gen;
            return NO_CHUNKS;
        }

        // Take up to the cap; sort nearest-first only when more are pending than can be taken.
        long[] dirty = scanDirty.toLongArray();
        if (dirty.length > max) sortNearestFirst(dirty, playerCx, playerCz);
        int take = Math.min(max, dirty.length);
        long[] taken = new long[take];
        int n = 0;
        for (int i = 0; i < take; i++) {
            long ck = dirty[i];
            int cx = Columns.keyX(ck), cz = Columns.keyZ(ck);
            ChunkWaterSnapshot snap = store.snapshot(cx, cz);
            // The chunk's snapshot can disappear between the scan and this take. It is skipped and
            // not carried forward, so the result may be shorter than take.
            if (snap == null) continue;
            // Recording the signature at hand-out means the chunk is not returned again until its
            // live signature changes.
            bakedSig.put(ck, cachedTagSignature(ck, snap, cx, cz, gen));
            taken[n++] = ck;
        }
        long[] out = (n == take) ? taken : Arrays.copyOf(taken, n);
        // Carry the untaken tail forward to the next call.
        scanDirty.clear();
        for (int i = take; i < dirty.length; i++) scanDirty.add(dirty[i]);
        if (passComplete && scanDirty.isEmpty()) lastRerenderGen = gen; // full pass, nothing outstanding
        return out;
    }

    /** Orders chunk keys nearest-first by squared chunk distance to the player: sorts packed
     *  {@code distance << 32 | index} longs and applies the permutation once at the end. */
    static void sortNearestFirst(long[] keys, int playerCx, int playerCz) {
        int n = keys.length;
        // Zero or one key is already in order.
        if (n < 2) return;
        long[] packed = new long[n];
        for (int i = 0; i < n; i++) {
            long dx = (long) Columns.keyX(keys[i]) - playerCx, dz = (long) Columns.keyZ(keys[i]) - playerCz;
            long d2 = dx * dx + dz * dz;
            if (d2 > Integer.MAX_VALUE) d2 = Integer.MAX_VALUE; // clamp so the distance fits the upper 32 bits
            // Distance goes in the high 32 bits and index in the low 32 bits, so equal distances
            // keep their original order. Example: dx=3, dz=4 gives d2=25; at index 7 that packs to
            // (25 << 32) | 7. Both parts are non-negative, so the signed sort is ascending by
            // distance.
            packed[i] = (d2 << 32) | i;
        }
        Arrays.sort(packed);
        long[] sorted = new long[n];
        // The low 32 bits recover the original index.
        for (int i = 0; i < n; i++) sorted[i] = keys[(int) (packed[i] & 0xFFFFFFFFL)];
        System.arraycopy(sorted, 0, keys, 0, n);
    }

    /**
     * The chunk's tag signature, served from {@link #memoSig} when the cache generation hasn't moved
     * and the memo was computed for this same {@code snap} instance.
     */
    private long cachedTagSignature(long ck, ChunkWaterSnapshot snap, int cx, int cz, long gen) {
        // Payloads come from the cache, so a signature is only valid within one generation; any
        // generation change discards the whole memo.
        if (memoGen != gen) {
            memoGen = gen;
            memoSig.clear();
            memoSnap.clear();
        } else if (memoSnap.get(ck) == snap) {
            return memoSig.get(ck);
        }
        long sig = chunkTagSignature(snap, cx, cz);
        memoSnap.put(ck, snap);
        memoSig.put(ck, sig);
        return sig;
    }

    /**
     * FNV-1a style hash over the cache payload of every column (-1 for non-water columns). Returns
     * {@link #EMPTY_SIG} when no water column carries a payload, and never 0 otherwise.
     */
    private long chunkTagSignature(ChunkWaterSnapshot snap, int cx, int cz) {
        // Chunk to block coordinates, for example cx=3 gives baseX=48.
        int baseX = cx << 4, baseZ = cz << 4;
        long h = 1469598103934665603L;  // hash seed
        boolean anyTag = false;
        for (int lz = 0; lz < 16; lz++) {
            for (int lx = 0; lx < 16; lx++) {
                // Non-water columns always contribute -1, whatever the cache holds at that
                // position.
                int p = snap.isWater(lx, lz) ? cache.payloadAt(baseX + lx, baseZ + lz) : -1;
                if (p >= 0) {
                    anyTag = true;
                }
                // The +1 maps "no tag" (-1) to 0. Every column still goes through the multiply, so
                // the result depends on which columns carry which payload.
                h = (h ^ (p + 1)) * 0x100000001b3L;
            }
        }
        if (!anyTag) return EMPTY_SIG;
        // A real hash that happens to equal 0 is remapped to 1, so it cannot be mistaken for "no
        // tagged column".
        return h != EMPTY_SIG ? h : 1L;
    }

    public void tick(ClientLevel world, int playerCx, int playerCz) {
        int seaLevel = cfg.seaLevel;

        // 1. Drain pending captures, bounded both by captures done and by queue entries taken;
        //    entries not reached stay queued for the next tick.
        int captured = 0, scanned = 0;
        Iterator<Long> it = pendingCapture.iterator();
        // Every entry taken counts toward MAX_SCANS_PER_TICK, and only successful captures count
        // toward MAX_CAPTURES_PER_TICK. This bounds the work even when every entry is unloaded or
        // fails.
        while (captured < MAX_CAPTURES_PER_TICK && scanned < MAX_SCANS_PER_TICK && it.hasNext()) {
            long key = it.next();
            // The entry is removed before the capture, so a failed capture is not retried until
            // something re-queues the chunk.
            it.remove();
            scanned++;
            if (capture(world, Columns.keyX(key), Columns.keyZ(key), seaLevel)) captured++;
        }
        TickTimings.capturedWater(captured);

        // 2. Periodic re-validation: re-queue loaded chunks around the player for capture on a timer.
        long tUpkeep = System.nanoTime();
        if (++revalCounter >= cfg.revalidateIntervalTicks) {
            revalCounter = 0;
            // Capped at 4, so at most a 9x9 area (81 chunks) is re-queued per pass.
            int rr = Math.min(cfg.scanRadiusChunks, 4);
            for (int cz = playerCz - rr; cz <= playerCz + rr; cz++) {
                for (int cx = playerCx - rr; cx <= playerCx + rr; cx++) {
                    if (store.isLoaded(cx, cz)) pendingCapture.add(Columns.chunkKey(cx, cz));
                }
            }
        }

        // 3. If the player moved to a new chunk or we captured anything, request a rescan so the field
        //    tracks the player (debounced in the scanner).
        boolean moved = playerCx != prevPlayerCx || playerCz != prevPlayerCz;
        // The previous position starts as a sentinel, so the first tick always counts as a move
        // and requests a scan.
        if (moved || captured > 0) {
            prevPlayerCx = playerCx;
            prevPlayerCz = playerCz;
            requestScan(playerCx, playerCz);
        }
        TickTimings.waterField(System.nanoTime() - tUpkeep);
    }

    /** Captures one chunk from the client world. Returns true if it counted against the budget (i.e. succeeded). */
    private boolean capture(ClientLevel world, int cx, int cz, int seaLevel) {
        // A chunk unloaded after it was queued is skipped without capturing.
        if (!store.isLoaded(cx, cz)) return false;
        try {
            LevelChunk wc = world.getChunk(cx, cz);
            store.put(cx, cz, ChunkWaterSnapshot.capture(world, wc, seaLevel, cfg));
            return true;
        } catch (Throwable t) {
            LOG.debug("snapshot capture failed at chunk {},{}", cx, cz, t);
            return false;
        }
    }

    // === Async scanning ===

    private void requestScan(int cx, int cz) {
        // The centre is written before dirty is set, so a worker that observes the dirty flag also
        // reads this centre.
        centerCx = cx;
        centerCz = cz;
        dirty.set(true);
        maybeStart();
    }

    private void maybeStart() {
        // If a loop is already running, the CAS fails; the loop picks up the request through the
        // dirty flag.
        if (worker != null && running.compareAndSet(false, true)) {
            worker.execute(this::workerLoop);
        }
    }

    private void workerLoop() {
        try {
            do {
                // Cleared before the centre is read, so a request arriving during the scan sets
                // the flag again and causes another iteration.
                dirty.set(false);
                long now = System.currentTimeMillis();
                // Debounce. Example: with a 250 ms minimum and the last scan 100 ms ago, the
                // worker sleeps 150 ms. While lastScanAtMs is 0 the wait is negative, so there is
                // no sleep.
                long wait = cfg.minScanIntervalMs - (now - lastScanAtMs);
                if (wait > 0) Thread.sleep(wait);

                int cx = centerCx, cz = centerCz;
                if (cx == Integer.MIN_VALUE) return;

                // The epoch is read before the scan, so an unload at any point during the scan
                // causes its result to be dropped.
                long epoch = worldEpoch.get();
                Long2ByteOpenHashMap result = regionScan.scan(store, cx, cz);
                // Drop the result if the world unloaded during the scan; otherwise publish only if it
                // actually changed.
                if (epoch == worldEpoch.get()) cache.publishIfChanged(result);
                // Updated even when the result was dropped or unchanged, so the debounce applies
                // to every scan.
                lastScanAtMs = System.currentTimeMillis();
            } while (dirty.get());
        } catch (InterruptedException ie) {
            // Interrupt comes from shutdownNow (also during the debounce sleep); the flag is
            // restored and the loop ends.
            Thread.currentThread().interrupt();
        } catch (Throwable t) {
            LOG.error("classifier scan failed", t);
        } finally {
            running.set(false);
            // Catches a request that set dirty after the loop's last check but whose maybeStart
            // lost the CAS while running was still true.
            if (dirty.get()) maybeStart();
        }
    }
}
