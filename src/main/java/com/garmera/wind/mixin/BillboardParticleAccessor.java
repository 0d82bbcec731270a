/*
 * Exposes roll, previous roll and colour fields of single-quad particles for reading and writing;
 * FlameParticleWindMixin casts to it to set a torch flame's roll.
 */
package com.garmera.wind.mixin;

import net.minecraft.client.particle.SingleQuadParticle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SingleQuadParticle.class)
public interface BillboardParticleAccessor {
    @Accessor("roll") float plunderwind$getRoll();
    @Accessor("roll") void plunderwind$setRoll(float roll);
    @Accessor("oRoll") void plunderwind$setPrevRoll(float oRoll);
    @Accessor("rCol") void plunderwind$setRed(float rCol);
    @Accessor("gCol") void plunderwind$setGreen(float gCol);
    @Accessor("bCol") void plunderwind$setBlue(float bCol);
}
