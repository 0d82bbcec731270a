/*
 * Tints each rain splash particle near-white once its constructor has finished, by writing the
 * colour channels through the accessor cast.
 */
package com.garmera.wind.mixin;

import net.minecraft.client.particle.WaterDropParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Recolours rain splash particles ({@link WaterDropParticle}) to a near-white
 * tint after construction. Colour-only.
 */
@Mixin(WaterDropParticle.class)
public class RainSplashParticleMixin {

    @Inject(method = "<init>", at = @At("TAIL"), require = 0)
    private void plunderwind$clearRainSplashColour(CallbackInfo ci) {
        // The cast to the accessor interface gives access to the particle's colour setters.
        final BillboardParticleAccessor self = (BillboardParticleAccessor)this;

        // Red slightly below green and blue at full gives a faint cool white.
        self.plunderwind$setRed(0.950f);
        self.plunderwind$setGreen(0.970f);
        self.plunderwind$setBlue(1.000f);
    }
}
