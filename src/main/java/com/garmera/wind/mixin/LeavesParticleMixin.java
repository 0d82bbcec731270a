package com.garmera.wind.mixin;

import com.garmera.wind.WindClock;
import com.garmera.wind.WindPush;
import com.garmera.wind.gl.GustWakeTexture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.FallingLeavesParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Falling leaves blend their horizontal velocity toward the wind velocity,
 * scaled by how exposed to the sky they are.
 */
@Mixin(FallingLeavesParticle.class)
public abstract class LeavesParticleMixin {

    private static final double PLUNDERWIND_SCALE = 0.55; // wind strength scale passed to the target
    private static final double PLUNDERWIND_EASE = 0.22;   // 0..1 follow rate per tick

    @Inject(method = "tick", at = @At("HEAD"))
    private void plunderwind$rideWind(CallbackInfo ci) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;
        ParticleAccessor self = (ParticleAccessor) this;

        float rain = world.getRainLevel(1.0F);
        float t = WindClock.time();

        double vx = self.plunderwind$getVelocityX();
        double vz = self.plunderwind$getVelocityZ();

        double[] tg = WindPush.target(self.plunderwind$getX(), self.plunderwind$getY(), self.plunderwind$getZ(), t, rain, PLUNDERWIND_SCALE);

        // Exposure multiplies the target, so at e = 0 a sheltered leaf eases its horizontal speed
        // toward zero.
        float e = WindPush.skyExposure(world, self.plunderwind$getX(), self.plunderwind$getY(), self.plunderwind$getZ());
        // Each tick closes 22% of the gap. For example, vx 0 with target 0.2 at e = 1 gives 0.044.
        self.plunderwind$setVelocityX(vx + (tg[0] * e - vx) * PLUNDERWIND_EASE);
        self.plunderwind$setVelocityZ(vz + (tg[1] * e - vz) * PLUNDERWIND_EASE);
    }

    /**
     * Wall contact: when one horizontal component has been stopped while the
     * other is still moving, lift the leaf and turn part of the remaining speed
     * into the stopped axis.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void plunderwind$deflect(CallbackInfo ci) {
        // Runs at TAIL so the velocities read here already carry this tick's collision.
        ParticleAccessor self = (ParticleAccessor) this;
        // Leave a wake in the gust texture only while exposed to the sky.
        var level = Minecraft.getInstance().level;
        if (level != null
                && WindPush.skyExposure(level,
                        self.plunderwind$getX(), self.plunderwind$getY(),
                        self.plunderwind$getZ()) > 0.0f) {
            GustWakeTexture.deposit(
                    self.plunderwind$getX(), self.plunderwind$getZ(),
                    self.plunderwind$getVelocityX(), self.plunderwind$getVelocityZ());
        }
        if (self.plunderwind$isOnGround()) {
            return; // leaves on the ground are left alone
        }
        double vx = self.plunderwind$getVelocityX();
        double vz = self.plunderwind$getVelocityZ();
        // A component under 0.0001 counts as stopped by a wall, while the other must exceed 0.02.
        // For example, vz 0.1 adds 0.05 to vy and sets vx to 0.035, with the same sign as vz.
        if (Math.abs(vx) < 0.0001 && Math.abs(vz) > 0.02) {
            self.plunderwind$setVelocityY(self.plunderwind$getVelocityY() + Math.abs(vz) * 0.5);
            self.plunderwind$setVelocityX(vz * 0.35);
        } else if (Math.abs(vz) < 0.0001 && Math.abs(vx) > 0.02) {
            self.plunderwind$setVelocityY(self.plunderwind$getVelocityY() + Math.abs(vx) * 0.5);
            self.plunderwind$setVelocityZ(vx * 0.35);
        }
    }
}
