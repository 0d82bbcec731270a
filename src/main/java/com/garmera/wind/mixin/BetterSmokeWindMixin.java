/*
 * Makes another mod's smoke wind follow this mod's wind field, when that mod is present and
 * sharing is enabled. After its wind manager ticks, this keeps the existing wind and gust
 * magnitudes but rotates them onto the direction of the wind sampled at the camera. It scales them
 * by a drive factor built from the local speed, the strength preset and ModCompat settings. Pseudo
 * and require = 0 let the mixin be skipped when the target class is absent.
 */
package com.garmera.wind.mixin;

import com.garmera.wind.ModCompat;
import com.garmera.wind.WindClock;
import com.garmera.wind.WindControl;
import com.garmera.wind.WindField;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.marlilo.bettersmoke.client.WindManager", remap = false)

public abstract class BetterSmokeWindMixin {

    /**
     * Static fields of the target class, overwritten in place after each of its ticks.
     */
    @Shadow(remap = false) private static double windX;
    @Shadow(remap = false) private static double windZ;
    @Shadow(remap = false) private static double gustX;
    @Shadow(remap = false) private static double gustZ;

    private static final double PW_MIN_SPEED = 1.0e-6;
    private static final double PW_SMOKE_BASE = 0.85;
    private static final double PW_SMOKE_GAIN = 2.6;
    private static final double PW_SPEED_REF = 2.05;

    // Keeps the other mod's wind magnitudes but steers them along this mod's wind field.
    @Inject(method = "tick", at = @At("RETURN"), remap = false, require = 0)
    private static void windlink$shareTheWindField(Minecraft mc, CallbackInfo ci) {
        if (!ModCompat.betterSmokeShareWind) return;
        if (mc == null || mc.level == null) return;
        double windMag = Math.hypot(windX, windZ);
        double gustMag = Math.hypot(gustX, gustZ);
        // When both are near zero there is nothing to steer.
        if (windMag < PW_MIN_SPEED && gustMag < PW_MIN_SPEED) return;

        Vec3 cam = mc.gameRenderer.getMainCamera().position();
        float rain = mc.level.getRainLevel(1.0f);
        WindField.Wind w = WindField.sample((float) cam.x, (float) cam.z, WindClock.time(), rain);
        double sp = Math.hypot(w.vx(), w.vz());
        // A near-zero local wind has no usable direction, and dividing by it below would blow up.
        if (sp < PW_MIN_SPEED) return;

        double dirX = w.vx() / sp;
        double dirZ = w.vz() / sp;
        double preset = WindControl.strength();
        double gust = Math.max(w.gust(), WindControl.gustFloor());
        // Speed is normalised against 2.05 and capped at 1; e.g. sp 1.025 gives 0.5.
        double sp01 = Math.min(1.0, sp / PW_SPEED_REF);

        // Drive grows linearly with normalised speed from smokeBase and is raised by the strength
        // preset to smokePresetPower.
        double drive = (ModCompat.smokeBase + ModCompat.smokeGain * sp01)
                * Math.pow(preset, ModCompat.smokePresetPower);

        windX = dirX * windMag * drive;
        windZ = dirZ * windMag * drive;
        // Gusts also carry the gust factor, which gustFloor keeps from dropping below its minimum.
        gustX = dirX * gustMag * gust * drive;
        gustZ = dirZ * gustMag * gust * drive;
    }
}
