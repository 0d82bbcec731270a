/*
 * After vanilla fills a banner's render state, overwrites its phase with a wind-driven flag angle.
 * It samples the air at the block centre through WindBanners and adds a jitter derived from the
 * position. It takes the banner's facing from the wall FACING or standing ROTATION property and
 * passes all of that to WindBanners.flagAngle.
 */
package com.garmera.wind.mixin;

import com.garmera.wind.WindBanners;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.BannerRenderer;
import net.minecraft.client.renderer.blockentity.state.BannerRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BannerRenderer.class)
public abstract class BannerRendererMixin {

    @Inject(
            method = "extractRenderState(Lnet/minecraft/world/level/block/entity/BannerBlockEntity;Lnet/minecraft/client/renderer/blockentity/state/BannerRenderState;FLnet/minecraft/world/phys/Vec3;Lnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;)V",
            at = @At("TAIL"))
    private void plunderwind$windAngle(BannerBlockEntity banner, BannerRenderState state,
                                       float partialTick, Vec3 cameraPos,
                                       ModelFeatureRenderer.CrumblingOverlay crumbling,
                                       CallbackInfo ci) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;

        BlockState bs = banner.getBlockState();
        BlockPos pos = banner.getBlockPos();
        // Air is sampled at the block centre, hence the 0.5 offsets.
        WindBanners.Air air = WindBanners.air(level,
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // Jitter comes from integer block coordinates, so a given banner keeps the same value
        // across frames.
        float jitter = WindBanners.jitter(pos.getX(), pos.getY(), pos.getZ());

        // Wall banners are checked first; the facing's step gives a unit direction, e.g. NORTH
        // gives (0, -1), and true marks the wall case.
        if (bs.hasProperty(WallBannerBlock.FACING)) {
            Direction d = bs.getValue(WallBannerBlock.FACING);
            state.phase = WindBanners.flagAngle(air, d.getStepX(), d.getStepZ(), true, jitter);
        } else if (bs.hasProperty(BannerBlock.ROTATION)) {
            // The 16-step rotation becomes degrees, e.g. segment 4 gives 90, and faceX/faceZ turn
            // that into a direction. A block with neither property keeps the phase vanilla
            // computed.
            float placed = RotationSegment.convertToDegrees(bs.getValue(BannerBlock.ROTATION));
            state.phase = WindBanners.flagAngle(air, WindBanners.faceX(placed), WindBanners.faceZ(placed),
                    false, jitter);
        }
    }
}
