package com.garmera.wind;

import com.garmera.dust.DustModule;
import com.garmera.engine.module.EngineModules;
import com.garmera.engine.module.PlunderEngineInit;
import com.garmera.grass.GrassModule;
import com.garmera.heat.HeatModule;
import com.garmera.wind.hud.WindHudModule;
import com.garmera.wind.viz.WindVizModule;

/**
 * Registers the wind module and its companion HUD, grass, dust, heat, foliage, visualisation and mods
 * modules with the engine.
 */
public final class WindLinkInit implements PlunderEngineInit {
	@Override
	public void registerModules() {
		EngineModules.register(new WindModule());
		EngineModules.register(new WindHudModule());
		EngineModules.register(new GrassModule());
		EngineModules.register(new DustModule());
		EngineModules.register(new HeatModule());
		EngineModules.register(new FoliageModule());
		EngineModules.register(new WindVizModule());
		EngineModules.register(new ModsModule());
	}
}
