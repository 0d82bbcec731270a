package com.garmera.wind.mixin;

import com.garmera.grass.gl.GrassControlTexture;
import com.garmera.leaf.LeafAnchorTexture;
import com.garmera.wind.gl.GustWakeTexture;
import com.garmera.wind.gl.SeasonControlTexture;
import com.garmera.wind.gl.WindControlTexture;
import com.garmera.wind.gl.WindFlowTexture;
import com.garmera.wind.gl.WindTimeTexture;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.pipeline.CustomTextureManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Registers the wind, season, grass, gust-wake, time and leaf-anchor textures
 * into Iris's custom texture map, each passed in as a {@link TextureAccess} —
 * this mixin only INSERTS entries; it never builds or cares what's behind an
 * accessor.
 */
@Mixin(CustomTextureManager.class)
public class CustomTextureManagerMixin {

    /**
     * Same map as the waves-side mixin, so every key across both lists must be distinct.
     */
    @Shadow @Final private Object2ObjectMap<String, TextureAccess> irisCustomTextures;

    /**
     * TAIL means the map is already populated. require = 0 skips all entries, aliases included, if
     * the constructor cannot be matched.
     */
    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void plunderwind$addWindControl(CallbackInfo ci) {
        irisCustomTextures.put("plunderWindCtl", WindControlTexture.INSTANCE.access());
        irisCustomTextures.put("plunderWindFlow", WindFlowTexture.INSTANCE.access());
        irisCustomTextures.put("plunderSeason", SeasonControlTexture.INSTANCE.access());
        irisCustomTextures.put("plunderGrassCtl", GrassControlTexture.INSTANCE.access());
        irisCustomTextures.put("plunderGustWake", GustWakeTexture.INSTANCE.access());
        irisCustomTextures.put("plunderWindTime", WindTimeTexture.INSTANCE.access());
        // Each alias below puts the same accessor object under a second name. Both names then read
        // one texture, and changing one source changes both.
        irisCustomTextures.put("plunderLeafAnchor", LeafAnchorTexture.INSTANCE.access());
        // The same resources again under mcwind-vendored names.
        irisCustomTextures.put("mcw_leafAnchor", LeafAnchorTexture.INSTANCE.access());
        // The alias names must match what the vendored shader code declares, or the pack samples
        // nothing.
        irisCustomTextures.put("mcw_windFlow", WindFlowTexture.INSTANCE.access());
        irisCustomTextures.put("mcw_gustWake_tex", GustWakeTexture.INSTANCE.access());
        // The mcw_provider* uniforms are registered in McwindProviderMixin.
    }
}
