package com.garmera.waves.classify;

import com.garmera.engine.util.Columns;
import com.garmera.waves.api.PlunderWaterData;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteMaps;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The current water result snapshot, swapped atomically. Readers get it without locking; the worker
 * publishes a new one when the scan produces different content. The payload is a per-column token
 * (or -1 = no tag).
 */
public final class WaterColumnCache {
    private static final byte UNKNOWN = -1;
    /**
     * Shared initial and cleared value. Its UNKNOWN default makes every lookup on an empty cache
     * return -1.
     */
    private static final Long2ByteMap EMPTY = newMap();
    /**
     * Readers take this reference without locking, so a map must not be modified after it is
     * published.
     */
    private volatile Long2ByteMap published = EMPTY;
    /** Bumped on every publish so consumers can tell when the classification changed. */
    private final AtomicLong generation = new AtomicLong();

    private static Long2ByteMap newMap() {
        Long2ByteOpenHashMap m = new Long2ByteOpenHashMap();
        m.defaultReturnValue(UNKNOWN);
        return m;
    }

    /** A fresh mutable result map (unknown default) for the scanner to fill. */
    public static Long2ByteOpenHashMap freshResult(int expected) {
        // Capacity never goes below 16, even when expected is zero or negative.
        Long2ByteOpenHashMap m = new Long2ByteOpenHashMap(Math.max(16, expected));
        m.defaultReturnValue(UNKNOWN);
        return m;
    }

    /** Atomically replaces the result. Called from the scanner worker. */
    public void publish(Long2ByteMap result) {
        // The map is stored before the generation is bumped, so a reader that sees the new
        // generation also sees the new map.
        published = result;
        generation.incrementAndGet();
    }

    /** Publishes {@code result} only if its content differs from the current one. Returns whether it did.
     *  Keeps a no-change re-scan from bumping the generation. */
    public boolean publishIfChanged(Long2ByteMap result) {
        if (sameContent(published, result)) return false;
        publish(result);
        return true;
    }

    private static boolean sameContent(Long2ByteMap a, Long2ByteMap b) {
        if (a == b) return true;
        // Equal sizes plus every entry of a matching in b counts as the same content.
        if (a.size() != b.size()) return false;
        ObjectIterator<Long2ByteMap.Entry> it = Long2ByteMaps.fastIterator(a);
        while (it.hasNext()) {
            Long2ByteMap.Entry e = it.next();
            if (b.get(e.getLongKey()) != e.getByteValue()) return false;
        }
        return true;
    }

    /** Empties the cache (e.g. on world unload). */
    public void clear() {
        // Bumps the generation so consumers re-check after an unload, even though the content is
        // simply empty.
        published = EMPTY;
        generation.incrementAndGet();
    }

    public long generation() { return generation.get(); }

    /** Combined payload token (-1 = no tag). */
    public int payloadAt(int x, int z) {
        return published.get(Columns.key(x, z));
    }

    /** Just the tag (-1 = no tag). */
    public int tagAt(int x, int z) {
        int p = payloadAt(x, z);
        // UNKNOWN is passed through unchanged; only real payloads are decoded to a tag.
        return p == UNKNOWN ? UNKNOWN : PlunderWaterData.tagFromPayload(p);
    }

    /** Number of published entries. */
    public int size() {
        return published.size();
    }
}
