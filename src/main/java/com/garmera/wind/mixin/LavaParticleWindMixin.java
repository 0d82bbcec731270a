package com.garmera.wind.mixin;

import com.garmera.wind.WindClock;
import com.garmera.wind.WindPush;
import com.garmera.wind.gl.GustWakeTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.LavaParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets lava sparks drift with the wind: each tick their horizontal velocity is
 * eased toward the wind target, and they leave a wake in the gust texture.
 */
@Mixin(LavaParticle.class)
public abstract class LavaParticleWindMixin {

    private static final double PW_SCALE = 0.22; // wind strength scale passed to the target
    private static final double PW_EASE = 0.12;   // per-tick follow rate toward the target
    private static final double PW_EXPOSE_TICKS = 4.0;

    @Inject(method = "tick", at = @At("HEAD"))
    private void plunderwind$rideWind(CallbackInfo ci) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        ParticleAccessor self = (ParticleAccessor) this;

        // Ease the wind in over the first ticks of the spark's life.
        double expose = self.plunderwind$getAge() / PW_EXPOSE_TICKS;
        // Capped at 1. For example, age 2 gives 0.5, scaling the target with 0.11 instead of 0.22.
        if (expose > 1.0) expose = 1.0;
        // Age 0 gives expose 0, so a new spark gets no push and leaves no wake on its first tick.
        if (expose <= 0.0) return;

        float rain = world.getRainLevel(1.0F);
        float t = WindClock.time();

        double[] tg = WindPush.target(self.plunderwind$getX(), self.plunderwind$getY(), self.plunderwind$getZ(), t, rain, PW_SCALE * expose);

        double vx = self.plunderwind$getVelocityX();
        double vz = self.plunderwind$getVelocityZ();
        // Each tick closes 12% of the gap to the target. For example, vx 0 with target 0.1 gives
        // 0.012.
        self.plunderwind$setVelocityX(vx + (tg[0] - vx) * PW_EASE);
        self.plunderwind$setVelocityZ(vz + (tg[1] - vz) * PW_EASE);

        // Leave a wake in the gust texture.
        GustWakeTexture.deposit(
                self.plunderwind$getX(), self.plunderwind$getZ(),
                self.plunderwind$getVelocityX(), self.plunderwind$getVelocityZ());
    }
}
