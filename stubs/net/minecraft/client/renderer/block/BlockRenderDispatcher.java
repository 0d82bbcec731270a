// Stand-in for Minecraft (no registry serves it): the vanilla block renderer that writes a block's
// model into a chunk mesh (the engine's block-render takeover mixin targets it). The host builds no
// chunk meshes, so nothing calls it.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    public void renderBatched(BlockState state, BlockPos pos, BlockGetter level, PoseStack poseStack,
                              VertexConsumer consumer) {}
}
