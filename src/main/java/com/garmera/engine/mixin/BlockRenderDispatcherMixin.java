/*
 * Whether vanilla draws a block into the chunk mesh is decided per block state: when
 * BlockRenderTakeover.hides returns true, the block adds no vanilla geometry.
 */
package com.garmera.engine.mixin;

import com.garmera.engine.render.BlockRenderTakeover;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips vanilla's drawing of a block into its chunk mesh when {@link BlockRenderTakeover} claims it. */
@Mixin(BlockRenderDispatcher.class)
public class BlockRenderDispatcherMixin {

    /**
     * Running at HEAD with cancellable = true makes the check happen before vanilla writes any
     * vertex to the consumer.
     */
    @Inject(method = "renderBatched", at = @At("HEAD"), cancellable = true)
    private void plunderengine$takeOver(BlockState state, BlockPos pos, BlockGetter level, PoseStack poseStack,
                                        VertexConsumer consumer, CallbackInfo ci) {
        // Only the state is checked, so a hidden state is skipped at every position and in every
        // level.
        if (BlockRenderTakeover.hides(state)) ci.cancel();
    }
}
