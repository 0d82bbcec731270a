/*
 * Hooks water data into the engine: a WavesModule is registered, and the engine's water registry
 * gets a lookup that turns each water sample into an engine column.
 */
package com.garmera.waves;

import com.garmera.engine.module.EngineModules;
import com.garmera.engine.module.PlunderEngineInit;
import com.garmera.engine.water.WaterClassRegistry;
import com.garmera.engine.water.WaterColumn;
import com.garmera.waves.api.PlunderWaterData;
import com.garmera.waves.api.WaterSample;

/** Registers the water module with the engine. */
public final class TideLinkInit implements PlunderEngineInit {

    @Override
    public void registerModules() {
        EngineModules.register(new WavesModule());
        // Expose classifier results to the engine's water registry.
        WaterClassRegistry.register(TideLinkInit::waterAt);
    }

    private static WaterColumn waterAt(int x, int z) {
        WaterSample s = PlunderWaterData.sample(x, z);
        // Null and unknown samples both map to UNKNOWN; a known one counts as water and carries
        // its class and shore distance.
        if (s == null || !s.known()) return WaterColumn.UNKNOWN;
        return new WaterColumn(true, s.waterClass(), s.shoreDistance());
    }
}
