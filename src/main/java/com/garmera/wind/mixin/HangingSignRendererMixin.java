/*
 * Makes hanging signs sway by hooking the renderer's render-state extraction and its model lookup.
 * At the end of extraction, the sign's yaw and the wind give a swing angle. That angle is stored
 * on the render state through SignSwingHolder and rotates the front and back text transforms about
 * the pivot. Later, getSignModel reads the stored angle and wraps the returned board model in
 * SignSwingModel with the negated angle, so extraction must run before the model lookup for the
 * same state.
 */
package com.garmera.wind.mixin;

import com.mojang.math.Transformation;
import com.garmera.wind.SignSwingHolder;
import com.garmera.wind.SignSwingModel;
import com.garmera.wind.WindBanners;
import com.garmera.wind.WindSigns;

import net.minecraft.client.model.Model;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.blockentity.HangingSignRenderer;
import net.minecraft.client.renderer.blockentity.state.HangingSignRenderState;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Sways hanging signs in the wind: turns both text transforms and wraps the
 * board model returned by {@code getSignModel} through {@link SignSwingModel}.
 *
 * <p>Pivot: the sway hinges at the top middle of the block (x/z = 0.5, y = 1.0).
 * The swing angle is stored on the render state through SignSwingHolder so the
 * model hook can pick it up.
 */
@Mixin(HangingSignRenderer.class)
public abstract class HangingSignRendererMixin {

    /**
     * Pivot in block-local units: the block's horizontal center and its top face.
     */
    private static final float PIVOT_XZ = 0.5F;
    private static final float PIVOT_Y = 1.0F;

    /**
     * Runs after vanilla has filled state.transformations, so the text transforms can be replaced
     * while the body transform is kept unchanged.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/world/level/block/entity/SignBlockEntity;Lnet/minecraft/client/renderer/blockentity/state/HangingSignRenderState;FLnet/minecraft/world/phys/Vec3;Lnet/minecraft/client/renderer/feature/ModelFeatureRenderer$CrumblingOverlay;)V",
            at = @At("TAIL"))
    private void plunderwind$sway(SignBlockEntity sign, HangingSignRenderState state, float partialTick,
                                  Vec3 cameraPos, ModelFeatureRenderer.CrumblingOverlay crumbling, CallbackInfo ci) {
        ((SignSwingHolder) state).plunderwind$swing(0.0F);

        // The angle was cleared just above, so each early return below leaves zero, which the
        // model hook reads as no sway; only signs in a client level are swayed.
        if (!(sign.getLevel() instanceof ClientLevel level)) {
            return;
        }

        BlockState bs = sign.getBlockState();
        float yaw;
        // Wall signs take their yaw from FACING and ceiling signs from their 16-step ROTATION, so
        // segment 4 gives 90 degrees; any other block state leaves the sign still.
        if (bs.hasProperty(WallHangingSignBlock.FACING)) {
            yaw = bs.getValue(WallHangingSignBlock.FACING).toYRot();
        } else if (bs.hasProperty(CeilingHangingSignBlock.ROTATION)) {
            yaw = RotationSegment.convertToDegrees(bs.getValue(CeilingHangingSignBlock.ROTATION));
        } else {
            return;
        }

        var angle = WindSigns.angleAt(level, sign.getBlockPos(), yaw);
        // Angles under 0.0005 count as none, and the model hook uses the same cutoff, so the board
        // and the text agree.
        if (Math.abs(angle) < 0.0005F) {
            return;
        }
        ((SignSwingHolder) state).plunderwind$swing(angle);

        float axisX = WindBanners.faceX(yaw);
        float axisZ = WindBanners.faceZ(yaw);
        // Moves the pivot to the origin, rotates about (-axisZ, 0, axisX), which is the horizontal
        // axis perpendicular to (axisX, axisZ), then moves back, so the rotation hinges at the
        // pivot.
        Matrix4f swing = new Matrix4f()
                .translation(PIVOT_XZ, PIVOT_Y, PIVOT_XZ)
                .rotate(angle, -axisZ, 0.0F, axisX)
                .translate(-PIVOT_XZ, -PIVOT_Y, -PIVOT_XZ);

        SignRenderState.SignTransformations t = state.transformations;
        state.transformations = new SignRenderState.SignTransformations(
                t.body(),
                plunderwind$turn(swing, t.frontText()),
                plunderwind$turn(swing, t.backText())
        );
    }

    @Inject(method = "getSignModel(Lnet/minecraft/client/renderer/blockentity/state/HangingSignRenderState;)Lnet/minecraft/client/model/Model$Simple;",
            at = @At("RETURN"), cancellable = true)
    private void plunderwind$swingModel(HangingSignRenderState state, CallbackInfoReturnable<Model.Simple> cir) {
        float angle = ((SignSwingHolder) state).plunderwind$swing();
        if (Math.abs(angle) < 0.0005F) {
            return;
        }
        Model.Simple vanilla = cir.getReturnValue();
        if (vanilla != null) {
            cir.setReturnValue(SignSwingModel.of(vanilla, -angle));
        }
    }

    /**
     * Builds swing times the existing matrix, so a point gets the existing text transform first
     * and the swing after it; swing is copied because mul changes its receiver and the same matrix
     * is reused for the back text.
     */
    private static Transformation plunderwind$turn(Matrix4f swing, Transformation existing) {
        return new Transformation(new Matrix4f(swing).mul(existing.getMatrix()));
    }
}
