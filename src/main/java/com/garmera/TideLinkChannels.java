package com.garmera;

import com.garmera.engine.channel.ChannelRegistry;
import com.garmera.waves.gl.RippleSourceTexture;
import com.garmera.waves.gl.ShoreFieldTexture;

/**
 * Tide-Link-side channel registration: the shoreline companion textures,
 * each served through a lazy {@code access()} supplier.
 */
public final class TideLinkChannels {
    private TideLinkChannels() {}

    /** Register the Tide-Link companion channels. */
    public static void register() {
        // The lambdas defer access(), so neither texture class is initialised until the registry
        // first invokes a supplier.
        ChannelRegistry.register(ShoreFieldTexture.SAMPLER_NAME, () -> ShoreFieldTexture.INSTANCE.access());
        ChannelRegistry.register(RippleSourceTexture.SAMPLER_NAME, () -> RippleSourceTexture.INSTANCE.access());
    }
}
