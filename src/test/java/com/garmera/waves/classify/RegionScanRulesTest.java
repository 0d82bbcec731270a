/*
 * Checks RegionScan.classify under a default config against boundary cases, showing biome hints
 * decide ocean and river first, then elongation picks river over lake, then area picks lake, pond
 * or puddle.
 */
package com.garmera.waves.classify;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garmera.engine.water.WaterClass;
import com.garmera.waves.PlunderWavesConfig;

import org.junit.jupiter.api.Test;

/** The rules that turn a measured water body into its class (defaults: puddle 8, pond 64, elongation 6). */
class RegionScanRulesTest {
    private final RegionScan scan = new RegionScan(new PlunderWavesConfig());

    @Test
    void biomeFirstThenShapeThenArea() {
        assertEquals(WaterClass.OCEAN, scan.classify(10, 1, 0.5, 0, false));
        assertEquals(WaterClass.DEEP_OCEAN, scan.classify(10, 1, 0.9, 0, true));
        assertEquals(WaterClass.RIVER, scan.classify(10, 1, 0.1, 0.5, false));
        // Elongation 6 equals the default limit and already gives a river, while 5.9 just under it
        // leaves area 64 to become a lake, so the limit is inclusive.
        assertEquals(WaterClass.RIVER, scan.classify(64, 6, 0, 0, false));
        assertEquals(WaterClass.LAKE, scan.classify(64, 5.9, 0, 0, false));
        // Area 63 sits one under the pond limit of 64 and area 8 is exactly the puddle limit, so
        // both are ponds; 7 falls to puddle.
        assertEquals(WaterClass.POND, scan.classify(63, 8, 0, 0, false));
        assertEquals(WaterClass.POND, scan.classify(8, 1, 0, 0, false));
        assertEquals(WaterClass.PUDDLE, scan.classify(7, 1, 0, 0, false));
    }
}
