/*
 * Adds a swing value to each hanging sign render state, stored and read through the
 * SignSwingHolder interface by casting the state to it.
 */
package com.garmera.wind.mixin;

import com.garmera.wind.SignSwingHolder;

import net.minecraft.client.renderer.blockentity.state.HangingSignRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(HangingSignRenderState.class)
public class HangingSignRenderStateMixin implements SignSwingHolder {

    @Unique private float plunderwind$swing;

    @Override public float plunderwind$swing() { return plunderwind$swing; }

    @Override public void plunderwind$swing(float swing) { this.plunderwind$swing = swing; }
}
