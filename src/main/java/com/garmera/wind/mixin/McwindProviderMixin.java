/*
 * Adds three mcw_provider uniforms to each dynamic uniform holder that Iris fills: a constant
 * version, a per-frame phase from WindClock driven by the client partial tick, and a per-frame
 * force vector from WindControl. The suppliers are lambdas, so Iris reads live wind state each
 * time it refreshes them, not a snapshot taken at registration. A static flag limits the info log
 * to the first registration.
 */
package com.garmera.wind.mixin;

import com.garmera.wind.WindClock;
import com.garmera.wind.WindControl;

import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.uniform.DynamicUniformHolder;
import net.irisshaders.iris.gl.uniform.UniformUpdateFrequency;
import net.irisshaders.iris.uniforms.CommonUniforms;
import net.minecraft.client.Minecraft;

import org.joml.Vector2f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * MCWIND provider side: registers the version + phase + force uniforms on
 * {@link CommonUniforms#addDynamicUniforms}. OPTIONAL injection (require = 0):
 * if the site ever breaks, the uniforms are simply not registered.
 */
@Mixin(CommonUniforms.class)
public class McwindProviderMixin {
    private static final Logger WINDLINK$LOG = LoggerFactory.getLogger("windlink/mcwind");
    private static final float PROVIDER_VERSION = 4.0f;
    /**
     * Set on the first injection so later holders register without logging again.
     */
    private static boolean windlink$logged = false;

    /**
     * remap = false because the target is an Iris method, not a Minecraft one; TAIL runs after
     * Iris has added its own common uniforms.
     */
    @Inject(method = "addDynamicUniforms", at = @At("TAIL"), require = 0, remap = false)
    private static void windlink$addMcwindProvider(
            final DynamicUniformHolder holder,
            final FogMode fogMode,
            final CallbackInfo ci
    ) {
        // ONCE suits the version because the value is a compile-time constant.
        holder.uniform1f(UniformUpdateFrequency.ONCE, "mcw_providerVersion", () -> PROVIDER_VERSION);
        // PER_FRAME for both dynamic values so changes reach the next frame.
        holder.uniform1f(UniformUpdateFrequency.PER_FRAME, "mcw_providerPhase", () -> WindClock.mcwindPhase(
                windlink$partialTick()));
        // force.x = steering strength, force.y = gust floor
        holder.uniform2f(UniformUpdateFrequency.PER_FRAME, "mcw_providerForce", () -> new Vector2f(
                WindControl.strength(),
                WindControl.gustFloor()));
        // Only the first pass through here writes the log line.
        if (!windlink$logged) {
            windlink$logged = true;
            WINDLINK$LOG.info("MCWIND provider uniforms registered (version="
                    + PROVIDER_VERSION
                    + ", phase=PER_FRAME, force=PER_FRAME, leafAnchor + windFlow bound). " +
                    "If a pack that vendored mcwind.glsl still ignores /windlink presets, the break is PACK-side " +
                    "(uniform declared but unread, or the pack never reaches mcw_windGain).");
        }
    }

    /**
     * Returns 0 when there is no client instance or no loaded level, so the phase supplier never
     * reads the delta tracker outside a world.
     */
    private static float windlink$partialTick() {
        final Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.level != null ? mc.getDeltaTracker().getGameTimeDeltaPartialTick(false) : 0f;
    }
}
