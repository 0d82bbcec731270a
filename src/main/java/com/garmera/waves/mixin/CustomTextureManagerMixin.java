package com.garmera.waves.mixin;

import com.garmera.dust.DustFieldTexture;
import com.garmera.heat.HeatFieldTexture;
import com.garmera.light.LightCellTexture;
import com.garmera.light.LightVoxTexture;
import com.garmera.waves.gl.RippleSourceTexture;
import com.garmera.waves.gl.ShoreFieldTexture;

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
 * Registers the shoreline, dust, light, heat and ripple field textures into
 * Iris's custom texture map, each passed in as a {@link TextureAccess} — this
 * mixin only INSERTS entries, it never builds or cares what's behind an
 * accessor.
 */
@Mixin(CustomTextureManager.class)
public class CustomTextureManagerMixin {

    /**
     * Shared with the wind-side mixin on the same class, so names must not collide across both
     * lists.
     */
    @Shadow @Final private Object2ObjectMap<String, TextureAccess> irisCustomTextures;

    /**
     * Runs at TAIL so the map already exists. require = 0 lets a missing constructor skip these
     * entries instead of failing the load.
     */
    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void plunderwaves$addShoreField(CallbackInfo ci) {
        // Keys are the names shader packs look up. Map.put replaces any earlier entry under the
        // same key.
        irisCustomTextures.put("plunderShoreField", ShoreFieldTexture.INSTANCE.access());
        irisCustomTextures.put("plunderDustField", DustFieldTexture.INSTANCE.access());
        irisCustomTextures.put("plunderLightVox", LightVoxTexture.INSTANCE.access());
        irisCustomTextures.put("plunderLightCell", LightCellTexture.INSTANCE.access());
        irisCustomTextures.put("plunderHeatField", HeatFieldTexture.INSTANCE.access());
        irisCustomTextures.put("plunderRipple", RippleSourceTexture.INSTANCE.access());
    }
}
