package com.garmera.waves.bridge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Rate-limited, greppable diagnostics for the water bridge. */
public final class BridgeDebug {
    private static final Logger LOG = LoggerFactory.getLogger("windlink/water-bridge");
    private static final int MAX = 15;

    /**
     * These counters only ever increase. Once a category passes its limit, it stays silent for the
     * life of the process.
     */
    private static int fluidHit, fluidMiss, begin, rerender;

    private BridgeDebug() {}

    /** One sampled fluid block: a tagged HIT or an untagged MISS (tag < 0). */
    public static void fluid(int x, int z, int tag) {
        // Any tag of 0 or more counts as a hit. Only negative values, such as the -1 "none" value,
        // are misses.
        if (tag >= 0) {
            if (fluidHit++ < MAX) {
                LOG.info("[PW] fluid HIT  @ world {},{}  tag={}", x, z, tag);
            }
        } else if (fluidMiss++ < 4) {
            LOG.info("[PW] fluid MISS @ world {},{}  (not classified at mesh time)", x, z);
        }
    }

    /** A fluid block id overridden with a tag. */
    public static void beginBlock(int oldId, int tag) {
        if (begin++ < MAX) {
            LOG.info("[PW] fluid overrideBlock {} -> {}  (VERTEX TAGGED)", oldId, tag);
        }
    }

    /** Sodium re-mesh scheduled for classified water chunks. */
    public static void rerender(int count) {
        // The re-mesh limit is MAX + 10, which is 25 lines.
        if (rerender++ < MAX + 10) {
            LOG.info("[PW] scheduled Sodium re-mesh of {} classified water chunk(s)", count);
        }
    }
}
