/*
 * Each client-side block update becomes a chunk-coordinate event on BlockChangeBus, sent
 * synchronously to the listeners.
 */
package com.garmera.engine.mixin;

import com.garmera.engine.event.BlockChangeBus;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Publishes the chunk of every block the client level updates to {@link BlockChangeBus}. */
@Mixin(ClientLevel.class)
public class ClientLevelMixin {

    /**
     * At TAIL, listeners run only after vanilla's own sendBlockUpdated work has finished.
     */
    @Inject(method = "sendBlockUpdated", at = @At("TAIL"))
    private void plunderengine$publishBlockChange(BlockPos pos, BlockState oldState, BlockState newState, int flags,
                                                  CallbackInfo ci) {
        // The arithmetic shift floors to the 16-block chunk, negatives included: x = 17 gives
        // chunk 1, and x = -1 gives chunk -1.
        BlockChangeBus.publish(pos.getX() >> 4, pos.getZ() >> 4);
    }
}
