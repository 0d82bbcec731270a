package com.garmera;

import com.garmera.dust.DustFieldTexture;
import com.garmera.engine.channel.ChannelRegistry;
import com.garmera.heat.HeatFieldTexture;
import com.garmera.leaf.LeafAnchorTexture;
import com.garmera.wind.gl.GustWakeTexture;
import com.garmera.wind.gl.PendulumTexture;
import com.garmera.wind.gl.WindControlTexture;
import com.garmera.wind.gl.WindFlowTexture;
import com.garmera.wind.gl.WindTimeTexture;

/**
 * The module-owned channel map: every channel here is WindLink's own
 * concept — its fields, its names (the shared {@code mcw_*} conventions),
 * and its textures — registered into
 * {@link com.garmera.engine.channel.ChannelRegistry}.
 */
public final class WindLinkChannels {
    private WindLinkChannels() {}

    /** Register every WindLink channel. */
    public static void register() {
        // Each supplier runs access() only when the registry invokes it, so registering loads none
        // of these texture classes.
        ChannelRegistry.register("mcw_windFlow", () -> WindFlowTexture.INSTANCE.access());
        ChannelRegistry.register(WindControlTexture.SAMPLER_NAME, () -> WindControlTexture.INSTANCE.access());
        ChannelRegistry.register(WindTimeTexture.SAMPLER_NAME, () -> WindTimeTexture.INSTANCE.access());
        ChannelRegistry.register("mcw_draft", () -> GustWakeTexture.INSTANCE.access());
        // The signed 1-D wind-pendulum ribbon (banner/curtain sway).
        ChannelRegistry.register("mcw_pendulum", () -> PendulumTexture.INSTANCE.access());
        // The structural-anchor distance field.
        ChannelRegistry.register("mcw_woodDist", () -> LeafAnchorTexture.INSTANCE.access());
        // These strings are the shader-facing names; mcw_ground matches
        // DustFieldTexture.SAMPLER_NAME.
        ChannelRegistry.register("mcw_ground", () -> DustFieldTexture.INSTANCE.access()); // rg16
        // mcw_ground is RG16 (dust + surface height), so it is declared wide.
        ChannelRegistry.declareWide("mcw_ground");
        // mcw_heat is marked wide by name as well, the same way as mcw_ground.
        ChannelRegistry.register("mcw_heat", () -> HeatFieldTexture.INSTANCE.access());
        ChannelRegistry.declareWide("mcw_heat");
    }
}
