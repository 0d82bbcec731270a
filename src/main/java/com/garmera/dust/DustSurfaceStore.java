/*
 * Holds the latest surface snapshot for each chunk in a concurrent map, replacing any earlier one
 * on put. A generation counter rises on each change to the stored set, so readers can compare two
 * readings to tell whether snapshots were added, replaced or dropped.
 */
package com.garmera.dust;

import com.garmera.engine.util.Columns;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Concurrent per-chunk surface store keyed by Columns.chunkKey. */
public final class DustSurfaceStore {
  private final ConcurrentHashMap<Long, DustChunkSnapshot> chunks = new ConcurrentHashMap<>();
  private final AtomicLong generation = new AtomicLong();

  public void put(int chunkX, int chunkZ, DustChunkSnapshot snap) {
    chunks.put(Columns.chunkKey(chunkX, chunkZ), snap);
    generation.incrementAndGet();
  }

  public void remove(int chunkX, int chunkZ) {
    if (chunks.remove(Columns.chunkKey(chunkX, chunkZ)) != null) {
      generation.incrementAndGet();
    }
  }

  public void clear() {
    chunks.clear();
    generation.incrementAndGet();
  }

  /**
   * Returns null when no snapshot is stored for that chunk, so callers must treat null as "skip
   * this column".
   */
  public DustChunkSnapshot snapshot(int chunkX, int chunkZ) {
    return chunks.get(Columns.chunkKey(chunkX, chunkZ));
  }

  /** Bumped on every put, clear and remove of a present chunk. */
  public long generation() {
    return generation.get();
  }

  public int size() {
    return chunks.size();
  }
}
