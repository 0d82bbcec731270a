package com.garmera.engine.mixin;

import com.garmera.engine.channel.McwindScalars;

import java.util.Map;
import java.util.function.DoubleSupplier;

import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.uniforms.CommonUniforms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Publishes every {@link McwindScalars} hook as the Iris uniform {@code mcw_<name>}, read each
 * frame, next to the provider uniforms of WindLink's McwindProviderMixin. OPTIONAL injection
 * (require = 0): if the site breaks, the uniforms are simply not registered.
 */
@Mixin(CommonUniforms.class)
public class McwindScalarsUniformsMixin {
    private static final Logger PLUNDERENGINE$LOG = LoggerFactory.getLogger("plunderengine/mcw");
    private static boolean plunderengine$logged = false;

    /** remap = false: the target is an Iris method, whose name is not remapped. */
    @Inject(method = "addDynamicUniforms", at = @At("TAIL"), require = 0, remap = false)
    private static void plunderengine$addMcwScalars(final DynamicUniformHolder holder, final FogMode fogMode,
                                                    final CallbackInfo ci) {
        for (Map.Entry<String, DoubleSupplier> hook : McwindScalars.hooks().entrySet()) {
            DoubleSupplier value = hook.getValue();
            holder.uniform1f(UniformUpdateFrequency.PER_FRAME, "mcw_" + hook.getKey(), () -> (float) value.getAsDouble());
        }
        if (!plunderengine$logged) {
            plunderengine$logged = true;
            PLUNDERENGINE$LOG.info("{} mcw_* scalar uniforms registered ({}).", McwindScalars.hooks().size(),
                    McwindScalars.isProviderInstalled() ? "provider installed" : "no provider yet: neutral values");
        }
    }
}
