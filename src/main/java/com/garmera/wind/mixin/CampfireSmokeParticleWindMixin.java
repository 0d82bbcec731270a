/*
 * Steers campfire smoke sideways with the wind at the start of each tick, easing X and Z velocity
 * toward a WindPush target like the ash smoke handler. It ramps in more slowly, over 40 ticks, and
 * pushes harder. It stands aside when the other smoke mod is loaded and set to own campfire smoke.
 */
package com.garmera.wind.mixin;

import com.garmera.wind.ModCompat;
import com.garmera.wind.WindClock;
import com.garmera.wind.WindPush;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.CampfireSmokeParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CampfireSmokeParticle.class)
public abstract class CampfireSmokeParticleWindMixin {

    private static final double PW_SCALE = 0.75;
    private static final double PW_EASE = 0.10;
    private static final double PW_EXPOSE_TICKS = 40.0;

    @Inject(method = "tick", at = @At("HEAD"))
    private void plunderwind$rideWind(CallbackInfo ci) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;

        // Skipped so the other smoke mod's own handling is not compounded by this push.
        if (ModCompat.betterSmoke() && ModCompat.betterSmokeOwnsCampfire) return;

        ParticleAccessor p = (ParticleAccessor) (Object) this;

        // Exposure reaches full strength at 40 ticks; e.g. age 20 gives 0.5, for a push scale of
        // 0.375.
        double expose = p.plunderwind$getAge() / PW_EXPOSE_TICKS;
        if (expose > 1.0) expose = 1.0;

        float rain = world.getRainLevel(1.0F);
        float t = WindClock.time();

        double[] tg = WindPush.target(
                p.plunderwind$getX(), p.plunderwind$getY(), p.plunderwind$getZ(),
                t, rain, PW_SCALE * expose);

        double vx = p.plunderwind$getVelocityX();
        double vz = p.plunderwind$getVelocityZ();
        p.plunderwind$setVelocityX(vx + (tg[0] - vx) * PW_EASE);
        p.plunderwind$setVelocityZ(vz + (tg[1] - vz) * PW_EASE);
    }
}
