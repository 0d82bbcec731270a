package com.garmera.light;

import com.garmera.engine.event.BlockChangeBus;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client entrypoint for GlowLink: starts the light-source capture and forwards block changes to
 * it, so placed and broken lights are recaptured.
 */
public final class PlunderGlow implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        LightSystem.init();
        BlockChangeBus.subscribe(LightSystem::onBlockChanged);
    }
}
