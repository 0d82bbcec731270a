/*
 * Holds the latest snapshot for each section coordinate in a concurrent map, so the tick thread
 * can write while the atlas worker reads. A generation counter goes up on each put, each effective
 * remove and each clear, so a reader can tell whether the contents changed since it last looked.
 */
package com.garmera.light;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class LightSectionStore {
    private final ConcurrentHashMap<Long, LightSectionSnapshot> map = new ConcurrentHashMap<>();
    private final AtomicLong generation = new AtomicLong();

    public static long key(int sx, int sy, int sz) {
        // Packs x into the top 26 bits, z into the next 26 and y into the low 12. Negative values
        // keep their two's-complement low bits, so y = -4 becomes 0xFFC.
        return ((long) (sx & 0x3FFFFFF) << 38)
                | ((long) (sz & 0x3FFFFFF) << 12)
                | (sy & 0xFFF);
    }

    public LightSectionSnapshot get(int sx, int sy, int sz) {
        return map.get(key(sx, sy, sz));
    }

    public boolean has(int sx, int sy, int sz) {
        return map.containsKey(key(sx, sy, sz));
    }

    public void put(int sx, int sy, int sz, LightSectionSnapshot snap) {
        map.put(key(sx, sy, sz), snap);
        generation.incrementAndGet();
    }

    public void remove(int sx, int sy, int sz) {
        // Removing an absent key leaves the generation unchanged, so unloading a column with no
        // captured sections does not count as a store change.
        if (map.remove(key(sx, sy, sz)) != null) {
            generation.incrementAndGet();
        }
    }

    public void clear() {
        map.clear();
        generation.incrementAndGet();
    }

    public int size() {
        return map.size();
    }

    public long generation() {
        return generation.get();
    }
}
