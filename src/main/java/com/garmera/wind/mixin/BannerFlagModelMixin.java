/*
 * Replaces the banner flag's single box with five stacked 8-pixel row bands and animates them from
 * the flag angle. createFlagLayer builds the bands as a nested chain. On first use, setupAnim sets
 * the whole flag's pitch from the angle, then walks that chain by name and caches the bands. Each
 * band gets a small pitch and roll wave that travels down the rows with a lag, scaled by how far
 * the angle sits from a rest value and by a config dial.
 */
package com.garmera.wind.mixin;

import com.garmera.wind.WindClock;
import com.garmera.wind.WindDials;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.object.banner.BannerFlagModel;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BannerFlagModel.class)
public abstract class BannerFlagModelMixin {

    @Shadow @Final private ModelPart flag;

    @Unique private static final int PLUNDERWIND_ROWS = 5;
    @Unique private static final int PLUNDERWIND_ROW_H = 8;

    @Unique private static final float PLUNDERWIND_ROW_BEND = 0.02f;
    @Unique private static final float PLUNDERWIND_ROW_ROLL = 0.016f;
    @Unique private static final float PLUNDERWIND_ROW_LAG = 0.85f;
    @Unique private static final float PLUNDERWIND_REST = -0.0079f;

    /**
     * Filled lazily on first animation; noBands is set once a lookup fails so the search is not
     * repeated every frame.
     */
    @Unique private ModelPart[] plunderwind$bands;
    @Unique private boolean plunderwind$noBands;

    // Builds the flag as a chain of row bands, each nested in the one above, so rows can bend individually.
    @Inject(method = "createFlagLayer(Z)Lnet/minecraft/client/model/geom/builders/LayerDefinition;",
            at = @At("HEAD"), cancellable = true)
    private static void plunderwind$bandedFlag(boolean large,
                                               CallbackInfoReturnable<LayerDefinition> cir) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition parent = mesh.getRoot()
                .addOrReplaceChild("flag", CubeListBuilder.create(),
                        PartPose.offset(0.0F, large ? -44.0F : -20.5F, large ? 0.0F : 10.5F));

        for (int i = 0; i < PLUNDERWIND_ROWS; i++) {
            // Each band is a child of the previous one, so rotations add up toward the bottom. The
            // first band sits at its parent's origin and every later one 8 units below its parent,
            // putting band i at 8*i. Its texture offset advances 8 rows, so each band samples its
            // own strip of the 64x64 texture.
            parent = parent.addOrReplaceChild("mcw_band" + i,
                    CubeListBuilder.create()
                            .texOffs(0, i * PLUNDERWIND_ROW_H)
                            .addBox(-10.0F, 0.0F, -2.0F, 20.0F, (float) PLUNDERWIND_ROW_H, 1.0F),
                    PartPose.offset(0.0F, i == 0 ? 0.0F : PLUNDERWIND_ROW_H, 0.0F));
        }
        // Setting the return value on a cancellable HEAD inject skips the vanilla layer entirely.
        cir.setReturnValue(LayerDefinition.create(mesh, 64, 64));
    }

    @Inject(method = "setupAnim(Ljava/lang/Float;)V", at = @At("TAIL"))
    private void plunderwind$angleNotPhase(Float flagAngle, CallbackInfo ci) {
        // A null angle leaves the model exactly as vanilla posed it.
        if (flagAngle == null) {
            return;
        }
        float a = flagAngle;
        this.flag.xRot = a;

        if (this.plunderwind$noBands) {
            return;
        }
        // Resolution runs only while nothing is cached.
        if (this.plunderwind$bands == null && !plunderwind$resolveBands()) {
            return;
        }

        // Deflection from rest is normalised so 1.2 radians gives full flex; e.g. a = 0.6 gives
        // about 0.507, then multiplied by the BANNER_FLEX dial.
        float open = Math.min(Math.abs(a - PLUNDERWIND_REST) / 1.2f, 1.0f)
                * WindDials.of(WindDials.Dial.BANNER_FLEX);
        float t = WindClock.time();
        for (int i = 0; i < this.plunderwind$bands.length; i++) {
            ModelPart band = this.plunderwind$bands[i];
            // With no flex, bands are reset flat so a bend from an earlier frame does not stick.
            if (open <= 0.0f) {
                band.xRot = 0.0f;
                band.zRot = 0.0f;
                continue;
            }
            // Subtracting 0.85 per row makes lower rows trail the top, and the angle term ties the
            // wave to the flag's deflection.
            float ph = t * 2.3f - i * PLUNDERWIND_ROW_LAG + a * 7.0f;
            // Slack runs from 0.2 on the top row to 1.0 on the bottom, so roll is strongest at the
            // free edge.
            float slack = (float) (i + 1) / this.plunderwind$bands.length;

            band.xRot = open * PLUNDERWIND_ROW_BEND * Mth.cos(ph);
            band.zRot = open * PLUNDERWIND_ROW_ROLL * slack * Mth.sin(ph * 0.7f);
        }
    }

    @Unique
    private boolean plunderwind$resolveBands() {
        // Walks the nested chain band by band; if any name is missing, for example when the layer
        // was not built by createFlagLayer here, it marks noBands and fails.
        ModelPart[] found = new ModelPart[PLUNDERWIND_ROWS];
        ModelPart p = this.flag;
        for (int i = 0; i < PLUNDERWIND_ROWS; i++) {
            if (!p.hasChild("mcw_band" + i)) {
                this.plunderwind$noBands = true;
                return false;
            }
            p = p.getChild("mcw_band" + i);
            found[i] = p;
        }
        this.plunderwind$bands = found;
        return true;
    }
}
