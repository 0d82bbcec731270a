/*
 * Steers ash and smoke particles sideways with the wind at the start of each tick, before the
 * particle's own tick runs. It reads the particle's position and age through ParticleAccessor and
 * asks WindPush for a target velocity at that point, using the wind clock and the rain level. It
 * then eases only the X and Z velocity toward that target and leaves Y alone.
 */
package com.garmera.wind.mixin;

import com.garmera.wind.WindClock;
import com.garmera.wind.WindPush;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.BaseAshSmokeParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BaseAshSmokeParticle.class)
public abstract class AshSmokeParticleWindMixin {

    private static final double PW_SCALE = 0.62;
    private static final double PW_EASE = 0.10;
    private static final double PW_EXPOSE_TICKS = 10.0;

    @Inject(method = "tick", at = @At("HEAD"))
    private void plunderwind$rideWind(CallbackInfo ci) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;

        ParticleAccessor p = (ParticleAccessor) (Object) this;

        // Wind exposure grows linearly with age and reaches full strength at 10 ticks; e.g. age 5
        // gives 0.5, so the push scale is 0.31.
        double expose = p.plunderwind$getAge() / PW_EXPOSE_TICKS;
        if (expose > 1.0) expose = 1.0;

        float rain = world.getRainLevel(1.0F);
        float t = WindClock.time();

        double[] tg = WindPush.target(
                p.plunderwind$getX(), p.plunderwind$getY(), p.plunderwind$getZ(),
                t, rain, PW_SCALE * expose);

        double vx = p.plunderwind$getVelocityX();
        double vz = p.plunderwind$getVelocityZ();
        // Each tick closes 10% of the gap to the target; e.g. vx 0 with a target of 0.2 becomes
        // 0.02.
        p.plunderwind$setVelocityX(vx + (tg[0] - vx) * PW_EASE);
        p.plunderwind$setVelocityZ(vz + (tg[1] - vz) * PW_EASE);
    }
}
