package com.garmera.waves.classify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garmera.engine.util.Columns;
import com.garmera.waves.PlunderWavesConfig;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** Which water chunks the classifier hands out for re-rendering as the published tags change. */
class WaterBodyClassifierTest {

    @Test
    void chunksHandedOutWithTagsAreHandedOutAgainWhenTheTagsLeaveThem() {
        WaterBodyClassifier c = new WaterBodyClassifier(new PlunderWavesConfig());
        short[] surface = new short[256];
        Arrays.fill(surface, (short) 62);
        for (int cx = 0; cx <= 1; cx++) c.store().put(cx, 0, ChunkWaterSnapshot.ofArrays(cx, 0, surface, new byte[256], new byte[256]));
        long first = Columns.chunkKey(0, 0), second = Columns.chunkKey(1, 0);

        c.cache().publish(tags(3, 19));
        assertEquals(Set.of(first, second), take(c));
        // Chunk 0 loses its tags while chunk 1 keeps its own.
        c.cache().publish(tags(19));
        assertEquals(Set.of(first), take(c));
        // An empty result takes the tags from chunk 1 as well.
        c.cache().publish(tags());
        assertEquals(Set.of(second), take(c));
        assertEquals(Set.of(), take(c));
    }

    /** A result tagging the column (x, 3) for each x given. */
    private static Long2ByteOpenHashMap tags(int... xs) {
        Long2ByteOpenHashMap m = WaterColumnCache.freshResult(xs.length);
        for (int x : xs) m.put(Columns.key(x, 3), (byte) 5);
        return m;
    }

    /** What a few calls hand out: a call may stop its pass early on its time budget. */
    private static Set<Long> take(WaterBodyClassifier c) {
        Set<Long> out = new TreeSet<>();
        for (int i = 0; i < 3; i++) for (long ck : c.takeChunksNeedingRerender(0, 0, 8)) out.add(ck);
        return out;
    }
}
