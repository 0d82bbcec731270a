/*
 * Checks the water part's classification in the booted host: samples from PlunderWaterData,
 * answers from the engine's WaterClassRegistry, the mcw_water texture read back through GL, and
 * the packing of class and shore distance into a payload and a tag. Before any test the host is
 * booted and ticked, for up to 400 ticks, until the ocean, pond and lake sample points are all
 * known, so each test sees water that is already classified.
 */
package com.garmera.waves;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.engine.channel.ChannelRegistry;
import com.garmera.engine.water.WaterClass;
import com.garmera.engine.water.WaterClassRegistry;
import com.garmera.engine.water.WaterColumn;
import com.garmera.waves.api.PlunderWaterData;
import com.garmera.waves.api.WaterSample;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The water part as the stand-in host starts it on example/world.txt (a pond, a lake, an ocean strip). */
class WaterPartTest {

    @BeforeAll
    static void classified() {
        TestHost.boot();
        assertTrue(TestHost.tickUntil(() -> PlunderWaterData.sample(40, 8).known()
                && PlunderWaterData.sample(-10, -10).known() && PlunderWaterData.sample(12, 12).known(), 400));
    }

    @Test
    void pondLakeAndOceanAreClassifiedWithTheirShore() {
        assertEquals(WaterClass.POND, PlunderWaterData.sample(-10, -10).waterClass());
        assertEquals(WaterClass.LAKE, PlunderWaterData.sample(12, 12).waterClass());
        assertEquals(WaterClass.OCEAN, PlunderWaterData.sample(40, 8).waterClass());
        // The lake's rim touches sand: distance 0 there, open water (7) in the middle.
        assertEquals(0, PlunderWaterData.sample(5, 12).shoreDistance());
        assertFalse(PlunderWaterData.sample(12, 12).shore());
        // (0, 0) is not water the classifier knows, so known() is false there.
        assertFalse(PlunderWaterData.sample(0, 0).known());
    }

    @Test
    void tideLinkAnswersTheEngineWaterRegistry() {
        // The registry gives the same known flag, lake class and shore distance 7 as the sample at
        // (12, 12), and WaterColumn.UNKNOWN where the sample is not known.
        assertEquals(new WaterColumn(true, WaterClass.LAKE, 7), WaterClassRegistry.at(12, 12));
        assertEquals(WaterColumn.UNKNOWN, WaterClassRegistry.at(0, 0));
    }

    @Test
    void shoreFieldTextureHoldsTheClassifiedWater() {
        TestHost.gl();
        int id = ChannelRegistry.all().stream().filter(c -> c.name().equals("mcw_water")).findFirst()
                .orElseThrow().access().get().getTextureId().getAsInt();
        // Worked: texel (12, 12) of a 512-wide RGBA8 texture starts at (12 x 512 + 12) x 4 =
        // 24624, four bytes per texel in rows of z.
        int lake = (12 * 512 + 12) * 4;
        ByteBuffer[] px = new ByteBuffer[1];
        // Polls until the lake texel's B byte reads 2, which the next lines equate with the lake's
        // class id.
        assertTrue(TestHost.tickUntil(() -> (px[0] = TestHost.readRgba8(id, 512, 512)).get(lake + 2) == 2, 200));
        // G: the water surface height; B and A: the payload's class and shore bits.
        assertEquals(62, px[0].get(lake + 1) & 0xFF);
        assertEquals(WaterClass.LAKE.id, px[0].get(lake + 2));
        assertEquals(7, px[0].get(lake + 3));
        WaterSample ocean = PlunderWaterData.sample(40, 8);
        // The ocean texel at (40, 8) starts at (8 x 512 + 40) x 4; the + 2 picks its class byte.
        assertEquals(ocean.waterClass().id, px[0].get((8 * 512 + 40) * 4 + 2));
    }

    @Test
    void payloadPacksClassAndClampedShoreDistance() {
        int p = PlunderWaterData.payload(WaterClass.LAKE, 3);
        assertEquals(WaterSample.fromPayload(p), new WaterSample(true, WaterClass.LAKE, 3));
        // Shore distance is clamped to 0 to 7: 12 reads back as 7 and -2 as 0.
        assertEquals(7, WaterSample.fromPayload(PlunderWaterData.payload(WaterClass.OCEAN, 12)).shoreDistance());
        assertEquals(0, WaterSample.fromPayload(PlunderWaterData.payload(WaterClass.OCEAN, -2)).shoreDistance());
        // A tag built from the payload decodes back to the same class and distance.
        int tag = PlunderWaterData.tagFromPayload(p);
        assertTrue(PlunderWaterData.isTag(tag));
        assertEquals(WaterClass.LAKE, PlunderWaterData.classOf(tag));
        assertEquals(3, PlunderWaterData.shoreDistOf(tag));
    }
}
