package com.garmera.engine.mixin;

import com.garmera.engine.channel.ChannelRegistry;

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
 * Hands every {@link ChannelRegistry} channel to Iris: each is put into the custom texture map
 * under its name, so a shader pack samples it by that name. A channel's supplier runs here, once
 * per texture manager.
 */
@Mixin(CustomTextureManager.class)
public class CustomTextureManagerMixin {

    /** Shared with the water and wind mixins on the same class; channel names must not collide with theirs. */
    @Shadow @Final private Object2ObjectMap<String, TextureAccess> irisCustomTextures;

    /** At TAIL the map exists; require = 0 lets a missing constructor skip the channels. */
    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void plunderengine$addChannels(CallbackInfo ci) {
        for (ChannelRegistry.Channel channel : ChannelRegistry.all()) {
            irisCustomTextures.put(channel.name(), channel.access().get());
        }
    }
}
