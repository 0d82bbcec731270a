/*
 * Bends flame particles with the wind, running before each move. On the first call it finds the
 * source block at the particle or just below and marks torch flames. For other flames it shifts
 * the spawn point sideways with FireLean and tilts the rising velocity to match. Each later call
 * either rolls the torch sprite and drifts it slightly, or eases velocity toward a WindPush target
 * ramped over 6 ticks and trims upward speed during gusts.
 */
package com.garmera.wind.mixin;

import com.garmera.wind.FireLean;
import com.garmera.wind.WindClock;
import com.garmera.wind.WindPush;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.FlameParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FlameParticle.class)
public abstract class FlameParticleWindMixin {

    private static final double PW_SCALE = 0.30;
    private static final double PW_EASE = 0.16;
    private static final double PW_EXPOSE_TICKS = 6.0;

    /**
     * Per-particle state; born ensures the spawn adjustment runs only once.
     */
    private boolean plunderwind$isTorch = false;
    private boolean plunderwind$born = false;

    @Inject(method = "move", at = @At("HEAD"))
    private void plunderwind$rideWind(double dx, double dy, double dz, CallbackInfo ci) {
        ClientLevel world = Minecraft.getInstance().level;
        if (world == null) return;

        ParticleAccessor p = (ParticleAccessor) (Object) this;

        // On the first move, find the flame's source block and shift the spawn point to lean with the wind.
        if (!plunderwind$born) {
            plunderwind$born = true;
            double px = p.plunderwind$getX(), py = p.plunderwind$getY(), pz = p.plunderwind$getZ();
            BlockPos bp = BlockPos.containing(px, py, pz);
            BlockState bs = world.getBlockState(bp);
            // A flame can spawn above its source block, so the block below is tried too.
            if (!FireLean.isFlameSource(bs)) {
                BlockPos below = bp.below();
                BlockState fs = world.getBlockState(below);
                if (FireLean.isFlameSource(fs)) {
                    bp = below;
                    bs = fs;
                }
            }
            // Torch flames skip the spawn offset; they are handled by roll on every move instead.
            if (FireLean.isTorchFlame(bs)) {
                plunderwind$isTorch = true;
                return;
            }
            double tipH = FireLean.flameTipHeight(bs);
            double baseY = bp.getY();
            double heightFrac;
            // Blocks with a known tip height lean fully; otherwise the lean scales with height
            // above the block base over 1.4 blocks, e.g. 0.7 up gives 0.5.
            if (tipH > 0) heightFrac = 1.0;
            else {
                heightFrac = (py - baseY) / 1.4;
                if (heightFrac > 1.0) heightFrac = 1.0;
            }
            // At or below the base there is no offset, and because born is already set it is not
            // retried.
            if (heightFrac <= 0.0) return;

            double[] off = new double[2];
            FireLean.offset(px, py, pz, heightFrac,
                    world.getRainLevel(1.0F), WindClock.time(), off);
            double nx = px + off[0], nz = pz + off[1], ny = py;
            if (tipH > 0) {
                double lean = Math.sqrt(off[0] * off[0] + off[1] * off[1]);
                // The tip drops by 0.22 of the lean distance, so a stronger lean sits lower.
                // Previous positions are set too, so the first frame does not interpolate from the
                // unshifted spot.
                ny = baseY + tipH - lean * 0.22;
                p.plunderwind$setY(ny);
                p.plunderwind$setPrevY(ny);
            }
            p.plunderwind$setX(nx);
            p.plunderwind$setZ(nz);
            p.plunderwind$setPrevX(nx);
            p.plunderwind$setPrevZ(nz);

            double len = Math.sqrt(off[0] * off[0] + off[1] * off[1]);
            double rise = p.plunderwind$getVelocityY();
            if (len > 1.0E-6 && rise > 0.0) {
                // Tangent of the lean; e.g. an offset of 0.3 at full height gives about 0.214, so
                // horizontal speed gains rise times 0.214 along the lean and the flame keeps
                // rising on that slant.
                double tan = len / (1.4 * heightFrac);
                p.plunderwind$setVelocityX(p.plunderwind$getVelocityX() + (off[0] / len) * rise * tan);
                p.plunderwind$setVelocityZ(p.plunderwind$getVelocityZ() + (off[1] / len) * rise * tan);
            }
        }

        float rain = world.getRainLevel(1.0F);
        float t = WindClock.time();

        if (plunderwind$isTorch) {
            double[] scratch = new double[2];
            Entity camEnt = Minecraft.getInstance().getCameraEntity();
            // Camera yaw, or 0 with no camera entity, is passed so the roll is worked out against
            // the viewing direction.
            float yaw = camEnt != null ? camEnt.getYRot() : 0f;
            float roll = FireLean.torchRoll(p.plunderwind$getX(), p.plunderwind$getY(), p.plunderwind$getZ(), rain, t, yaw, scratch);

            BillboardParticleAccessor bb = (BillboardParticleAccessor) this;
            // Previous roll is copied before the new roll is set, so rendering interpolates
            // smoothly between them.
            bb.plunderwind$setPrevRoll(bb.plunderwind$getRoll());
            bb.plunderwind$setRoll(roll);

            // A tiny push scale lets torch flames drift only slightly.
            double[] tg = WindPush.target(
                    p.plunderwind$getX(), p.plunderwind$getY(), p.plunderwind$getZ(),
                    t, rain, 0.0045);
            double vxT = p.plunderwind$getVelocityX(), vzT = p.plunderwind$getVelocityZ();
            p.plunderwind$setVelocityX(vxT + (tg[0] - vxT) * PW_EASE);
            p.plunderwind$setVelocityZ(vzT + (tg[1] - vzT) * PW_EASE);
            return;
        }

        double expose = p.plunderwind$getAge() / PW_EXPOSE_TICKS;
        if (expose > 1.0) expose = 1.0;
        // At age 0 exposure is 0, so a newborn flame is not pushed on its first move.
        if (expose <= 0.0) return;

        double[] tg = WindPush.target(
                p.plunderwind$getX(), p.plunderwind$getY(), p.plunderwind$getZ(),
                t, rain, PW_SCALE * expose);

        double vx = p.plunderwind$getVelocityX();
        double vz = p.plunderwind$getVelocityZ();
        p.plunderwind$setVelocityX(vx + (tg[0] - vx) * PW_EASE);
        p.plunderwind$setVelocityZ(vz + (tg[1] - vz) * PW_EASE);

        // tg[2] is the gust value. Rising speed is trimmed by up to 35% of gust times exposure but
        // never below 40%; e.g. gust 1 at full exposure keeps 0.65 of vy.
        double gust = tg[2];
        double vy = p.plunderwind$getVelocityY();
        if (vy > 0.0 && gust > 0.0) {
            double trim = 1.0 - 0.35 * gust * expose;
            p.plunderwind$setVelocityY(vy * (trim < 0.4 ? 0.4 : trim));
        }
    }
}
