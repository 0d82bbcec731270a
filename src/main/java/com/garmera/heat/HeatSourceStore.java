package com.garmera.heat;

import com.garmera.engine.util.Columns;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread-safe store of captured {@link HeatChunkSnapshot}s for the heat field, keyed by
 * chunk. Snapshots are added with {@link #put}, evicted with {@link #remove}/{@link #clear},
 * and read by the field build for the chunks inside its follow window. A
 * {@link #generation} counter lets the builder rebuild only when contents change.
 *
 * <p>Kept free of {@code net.minecraft.world.*} types.
 */
public final class HeatSourceStore {

    private final ConcurrentHashMap<Long, HeatChunkSnapshot> chunks = new ConcurrentHashMap<>();
    private final AtomicLong generation = new AtomicLong();

    /** Insert or replace the snapshot for a chunk; bumps the generation. */
    public void put(int chunkX, int chunkZ, HeatChunkSnapshot snap) {
        chunks.put(Columns.chunkKey(chunkX, chunkZ), snap);
        // The generation is bumped even when the same snapshot is put again, so every put makes
        // the field want a rebuild.
        generation.incrementAndGet();
    }

    /** Evict a chunk's snapshot. Bumps the generation only when it was present. */
    public void remove(int chunkX, int chunkZ) {
        // Evicting a chunk that was never captured leaves the generation alone, so it causes no
        // rebuild.
        if (chunks.remove(Columns.chunkKey(chunkX, chunkZ)) != null) {
            generation.incrementAndGet();
        }
    }

    /** Drop every cached chunk. */
    public void clear() {
        chunks.clear();
        // Always bumps, even when the store was already empty.
        generation.incrementAndGet();
    }

    /** Snapshot for a chunk, or null when none captured. */
    public HeatChunkSnapshot snapshot(int chunkX, int chunkZ) {
        // Returns null for a chunk never captured or already evicted. The field build treats that
        // like EMPTY.
        return chunks.get(Columns.chunkKey(chunkX, chunkZ));
    }

    /** Monotonically-increasing content generation, for builder cache invalidation. */
    public long generation() {
        // The field reads this before it reads snapshots. A change during a build bumps it again,
        // so a later tick rebuilds.
        return generation.get();
    }

    public int size() {
        return chunks.size();
    }
}
