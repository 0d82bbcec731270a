package com.garmera.grass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Set of stomped block positions for the active dimension.
 *
 * Positions are bit-packed into a long (26 bits x, 26 bits z, 12 bits y).
 *
 * Pure (no client imports). Persistence is a versioned, bounded, fail-safe
 * binary blob: a corrupt/foreign file loads as an empty store.
 */
public final class StompStore {

    /** Max stomped positions kept (we simply cap; toggles past the cap are ignored).
     *  ~64k * 8B = 512KB worst case. */
    public static final int MAX_STOMPS = 65536;

    private static final int MAGIC   = 0x504C5354; // "PLST"
    private static final int VERSION = 1;

    private final Set<Long> set = new HashSet<>();
    private boolean dirty;

    public boolean isEmpty()  { return set.isEmpty(); }
    public int     size()     { return set.size(); }
    public boolean contains(long packed) { return set.contains(packed); }

    /** True if the store changed since the last {@link #clearDirty()}. */
    public boolean isDirty()  { return dirty; }
    public void    clearDirty(){ this.dirty = false; }

    /** Wipe all stomps. Marks dirty if anything was removed. */
    public void clear() {
        if (!set.isEmpty()) { set.clear(); dirty = true; }
    }

    /**
     * Toggle a stomped position. Returns true if it is now STOMPED, false if it
     * was just re-grown. If the store is full and we're trying to ADD, the add
     * is refused (returns false).
     */
    public boolean toggle(long packed) {
        // Removal is tried first, so a stomped position can always be re-grown even when the store
        // is full.
        if (set.remove(packed)) {
            dirty = true;
            return false;
        }
        if (set.size() >= MAX_STOMPS) return false;
        set.add(packed);
        dirty = true;
        return true;
    }

    /** Insert without marking dirty; ignored once the cap is reached. */
    public void add(long packed) {
        // Used for bulk loading: adds do not count as unsaved changes.
        if (set.size() < MAX_STOMPS) set.add(packed);
    }

    // --- Serialization -----------------------------------------------------

    /** Snapshot the live positions as a plain array. Call on the owning thread,
     *  then hand the array to {@link #serializeLongs} on a writer thread, so the
     *  writer never iterates the live set. */
    public long[] snapshotLongs() {
        long[] out = new long[set.size()];
        int i = 0;
        for (long v : set) out[i++] = v;
        return out;
    }

    public byte[] serialize() {
        return serializeLongs(snapshotLongs());
    }

    /** Serialize an already-snapshotted position array (pairs with
     *  {@link #deserialize}). Touches no live store. */
    public static byte[] serializeLongs(long[] positions) {
        // The header is three ints (12 bytes), then 8 bytes per position; 100 positions give 812
        // bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(16 + positions.length * 8);
        try (DataOutputStream out = new DataOutputStream(bos)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeInt(positions.length);
            for (long v : positions) out.writeLong(v);
        } catch (IOException e) {
            // ByteArrayOutputStream does no real I/O; the catch only satisfies the checked
            // exception.
            return new byte[0];
        }
        return bos.toByteArray();
    }

    /**
     * Parse a blob produced by {@link #serialize}. Null, short, malformed,
     * truncated or unknown-version input returns an empty store; positions past
     * {@link #MAX_STOMPS} are dropped.
     */
    public static StompStore deserialize(byte[] bytes) {
        StompStore s = new StompStore();
        // Fewer than 12 bytes cannot hold the magic, version and count.
        if (bytes == null || bytes.length < 12) return s;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC)   return new StompStore();
            if (in.readInt() != VERSION) return new StompStore();
            int count = in.readInt();
            // A huge count is still bounded by the cap, and by EOFException once the bytes run
            // out.
            if (count < 0) return new StompStore();
            // Bound the read by the declared count but never past the cap.
            for (int i = 0; i < count && s.set.size() < MAX_STOMPS; i++) {
                // Duplicate positions in the file collapse into one entry.
                s.set.add(in.readLong());
            }
        } catch (IOException e) {
            return new StompStore();   // truncated => empty store
        }
        s.dirty = false;
        return s;
    }

    // --- Bit packing -------------------------------------------------------

    public static long pack(int x, int y, int z) {
        // Bits 38–63 hold x, 12–37 hold z, 0–11 hold y. This covers x and z in
        // −33,554,432..33,554,431 and y in −2048..2047; values outside wrap and collide. For
        // example, pack(1, −1, 2) = (1<<38) | (2<<12) | 0xFFF.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    /**
     * The arithmetic shift keeps the sign of x.
     */
    public static int unpackX(long p) { return (int) (p >> 38); }
    /**
     * Shifting left then arithmetic-right sign-extends 12 bits, so a stored 0xFFF reads back as
     * −1.
     */
    public static int unpackY(long p) { return (int) ((p << 52) >> 52); }
    public static int unpackZ(long p) { return (int) ((p << 26) >> 38); }
}
