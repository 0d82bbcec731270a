package com.garmera.waves.classify;

import com.garmera.engine.util.Columns;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of loaded chunks and their water snapshots. Implements {@link RegionScan.Source};
 * thread-safe via concurrent collections.
 */
public final class SnapshotStore implements RegionScan.Source {

    private final ConcurrentHashMap<Long, ChunkWaterSnapshot> water = new ConcurrentHashMap<>();
    /**
     * Loaded chunks are tracked apart from snapshots. A loaded dry chunk must read as known land,
     * while an absent chunk is unknown.
     */
    private final Set<Long> loaded = ConcurrentHashMap.newKeySet();

    /** Mark a chunk loaded <em>without</em> touching its water snapshot. */
    public void markLoaded(int chunkX, int chunkZ) {
        loaded.add(Columns.chunkKey(chunkX, chunkZ));
    }

    /** Record a snapshot (or remove water if null) for a loaded chunk. */
    public void put(int chunkX, int chunkZ, ChunkWaterSnapshot snap) {
        long k = Columns.chunkKey(chunkX, chunkZ);
        // Marking loaded here means a null (dry) result still counts as known land.
        loaded.add(k);
        if (snap == null) {
            water.remove(k);
        } else {
            water.put(k, snap);
        }
    }

    public void remove(int chunkX, int chunkZ) {
        long k = Columns.chunkKey(chunkX, chunkZ);
        // Dropping both entries returns the chunk's columns to unknown.
        loaded.remove(k);
        water.remove(k);
    }

    public void clear() {
        water.clear();
        loaded.clear();
    }

    public int loadedCount() {
        return loaded.size();
    }

    public int waterChunkCount() {
        return water.size();
    }

    /** The packed keys of every chunk currently holding a water snapshot. */
    public Set<Long> waterChunkKeys() {
        // This is a live view of the map's keys. It reflects later puts and removes, and iteration
        // is weakly consistent.
        return water.keySet();
    }

    @Override
    public boolean isLoaded(int chunkX, int chunkZ) {
        // isLoaded and snapshot are separate reads, so a concurrent put or remove can fall between
        // them.
        return loaded.contains(Columns.chunkKey(chunkX, chunkZ));
    }

    @Override
    public ChunkWaterSnapshot snapshot(int chunkX, int chunkZ) {
        return water.get(Columns.chunkKey(chunkX, chunkZ));
    }
}
