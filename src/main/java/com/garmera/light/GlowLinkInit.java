package com.garmera.light;

import com.garmera.engine.module.EngineModules;
import com.garmera.engine.module.PlunderEngineInit;

/** Registers the light module with the engine. */
public final class GlowLinkInit implements PlunderEngineInit {

    @Override
    public void registerModules() {
        EngineModules.register(new LightModule());
    }
}
