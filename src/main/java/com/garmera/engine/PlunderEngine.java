package com.garmera.engine;

import com.garmera.engine.config.ConfigManager;
import com.garmera.engine.module.EngineModules;
import com.garmera.engine.module.PlunderEngineInit;
import com.garmera.engine.screen.PlunderEngineScreen;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The engine's client entrypoint: collects the modules of every {@code "plunderengine"}
 * entrypoint, loads the config into them and saves changed settings at the end of each tick. Its
 * key mapping opens the settings screen, the only way in.
 */
public final class PlunderEngine implements ClientModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger("plunderengine");
    private static KeyMapping openSettings;

    @Override
    public void onInitializeClient() {
        for (PlunderEngineInit init : FabricLoader.getInstance().getEntrypoints("plunderengine", PlunderEngineInit.class)) {
            init.registerModules();
        }
        ConfigManager.load();
        ClientTickEvents.END_CLIENT_TICK.register(mc -> ConfigManager.saveIfDirty());
        openSettings = KeyMappingHelper.registerKeyMapping(new KeyMapping("key.plunderengine.open_settings",
                InputConstants.Type.KEYSYM, InputConstants.KEY_O, KeyMapping.Category.MISC));
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            while (openSettings.consumeClick()) mc.setScreen(new PlunderEngineScreen());
        });
        LOG.info("PlunderEngine online: {} modules registered, config {}.", EngineModules.all().size(),
                ConfigManager.isLoaded() ? "loaded" : "not loaded (" + ConfigManager.lastError() + ")");
    }
}
