package com.garmera.grass;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.garmera.wind.WindField;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;

/**
 * Draws ground-cover plants as cross-planes: two perpendicular vertical planes per
 * plant, each split into height bands that follow a bend profile under the wind
 * displacement. Double plants stack an upper sprite on top of the lower one.
 */
public final class GrassCrossRenderer {

    private GrassCrossRenderer() {}

    // Entity cutout over the block atlas: transparent texels are discarded and kept
    // texels write depth. No back-face culling, so each single-sided plane shows from both sides.
    private static final RenderType RENDER_TYPE = RenderTypes.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);
    /**
     * Camera yaw and pitch are in degrees; this is pi/180 to turn them into radians for sin and
     * cos.
     */
    private static final float DEG_TO_RAD = 0.017453292f;

    // Frame counter used to stagger facade sway refreshes.
    private static int facadeFrame;

    // Linear bend profiles per band count (1..4), built once so the facade loop stays
    // allocation-free. The lower sprite starts at 0; the upper sprite of a double plant
    // is offset by 1.
    private static final float[][] FAR_BEND = buildFarBend(0.0f);
    private static final float[][] FAR_BEND_UP = buildFarBend(1.0f);

    /**
     * The table is indexed by band count, so entry 0 stays null. Any band count used to look it up
     * must be 1..4.
     */
    private static float[][] buildFarBend(float baseFraction) {
        float[][] tbl = new float[5][];
        for (int b = 1; b <= 4; b++) {
            float[] bend = new float[b + 1];
            // Example: b = 2 gives {0, 0.5, 1} for the lower sprite and {1, 1.5, 2} for the upper
            // one. Rows keep rising past 1, so the upper sprite continues the lower sprite's bend.
            for (int k = 0; k <= b; k++) bend[k] = baseFraction + (float) k / b;
            tbl[b] = bend;
        }
        return tbl;
    }

    /**
     * Draws the near cross plants for the current frame. Returns early when grass
     * strands don't own the ground cover, the snapshot is empty or there is no camera.
     */
    public static void collect(LevelRenderContext ctx) {
        if (!GrassStrands.ownsGroundCover()) return;
        GrassCrossColumns.Cross[] crosses = GrassStrands.crossColumns().snapshot();
        if (crosses.length == 0) return;
        CameraRenderState cam = ctx.levelState().cameraRenderState;
        if (cam == null || cam.pos == null) return;
        float partial = Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
        // The partial tick is a fraction of one tick. Dividing by 20 ticks per second adds it in
        // seconds, so sway moves smoothly between ticks.
        float t = GrassStrands.timeBase() + partial / 20.0f;
        float rain = GrassStrands.rainLevel();
        double camX = cam.pos.x, camY = cam.pos.y, camZ = cam.pos.z;
        Frustum frustum = cam.cullFrustum;
        float yaw = cam.yRot * DEG_TO_RAD;
        // Facing gate, only used without a frustum and when the camera isn't pitched steeply.
        float cosPitch = (float) Math.cos(cam.xRot * DEG_TO_RAD);
        // cosPitch > 0.5 means the pitch is within 60 degrees of level. Past that, the horizontal
        // forward vector says little about what is on screen, so the facing test is turned off.
        boolean cull = cosPitch > 0.5f;
        // Horizontal forward direction for this yaw, as (-sin, cos). The facing test projects
        // plant offsets onto it.
        float fwdX = -(float) Math.sin(yaw), fwdZ = (float) Math.cos(yaw);

        var bs = ctx.bufferSource();
        render(ctx.poseStack().last(), bs.getBuffer(RENDER_TYPE),
                crosses, camX, camY, camZ, frustum, cull, fwdX, fwdZ, t, rain);
        // Flush the cutout batch right away.
        bs.endBatch(RENDER_TYPE);
    }

    /**
     * Draws the far-field facade: cross plants between the near cap and the facade's
     * far cap, with fewer bands and planes as distance grows.
     */
    public static void collectFacade(LevelRenderContext ctx) {
        if (!GrassStrands.ownsGroundCover() || !GrassConfig.groundCoverFacade) return;
        GrassCrossFacade facade = GrassStrands.crossFacade();
        GrassCrossFacade.Built b = facade.built();
        if (b.n == 0) return;
        CameraRenderState cam = ctx.levelState().cameraRenderState;
        if (cam == null || cam.pos == null) return;

        // Same timebase as collect().
        float partial = Minecraft.getInstance().getDeltaTracker()
                .getGameTimeDeltaPartialTick(false);
        float t = GrassStrands.timeBase() + partial / 20.0f;
        float rain = GrassStrands.rainLevel();

        double camX = cam.pos.x, camY = cam.pos.y, camZ = cam.pos.z;
        Frustum frustum = cam.cullFrustum;
        float yaw = cam.yRot * DEG_TO_RAD;
        // Facing gate, only used without a frustum and when the camera isn't pitched steeply.
        float cosPitch = (float) Math.cos(cam.xRot * DEG_TO_RAD);
        boolean cull = cosPitch > 0.5f;
        float fwdX = -(float) Math.sin(yaw), fwdZ = (float) Math.cos(yaw);
        // render() uses the same nearCap. It draws plants up to nearCap inclusive and this pass
        // starts strictly beyond it, so a plant at the boundary is drawn by exactly one pass.
        int nearCap = GrassCrossFacadeMath.nearCap(GrassConfig.radius);
        int farCap = facade.farCap();

        var bs = ctx.bufferSource();
        renderFacade(ctx.poseStack().last(), bs.getBuffer(RENDER_TYPE),
                b, camX, camY, camZ, frustum, cull, fwdX, fwdZ, t, rain, nearCap, farCap);
        bs.endBatch(RENDER_TYPE);
    }

    private static void render(PoseStack.Pose pose, VertexConsumer vc,
                               GrassCrossColumns.Cross[] crosses,
                               double camX, double camY, double camZ, Frustum frustum,
                               boolean cull, float fwdX, float fwdZ, float t, float rain) {
        // Four bands per plane.
        int bands = 4;
        // Near plants are drawn out to the facade's near cap.
        float radius = GrassCrossFacadeMath.nearCap(GrassConfig.radius);
        // Squared radius, so plants out of range are rejected before any sqrt.
        float radSq = radius * radius;

        // Scratch reused across the whole batch: the wind bundle, the idle pair and
        // the vertex position out-param.
        float[] flow = new float[3];
        // Allocated once per call rather than per plant; each plant overwrites these arrays.
        float[] windOut = new float[8];
        float[] out3 = new float[3];
        float[] idle2 = new float[2];

        for (GrassCrossColumns.Cross c : crosses) {
            // Plant position is the block centre plus its stored jitter offset.
            float bx = c.x + 0.5f + c.offX, bz = c.z + 0.5f + c.offZ;
            double ddx = bx - camX, ddz = bz - camZ;
            // Horizontal distance only; height difference does not count toward range.
            float d2 = (float) (ddx * ddx + ddz * ddz);
            if (d2 > radSq) continue;
            boolean isDouble = c.plant.spriteTop != null;
            float dist = (float) Math.sqrt(d2);
            // Test point is mid-height of a single plant and the joint between the two sprites of
            // a double.
            if (culled(frustum, cull, ddx, ddz, fwdX, fwdZ, dist,
                    bx, c.y + (isDouble ? 1.0 : 0.5), bz)) continue;

            PlantProfile.Sprite sp = PlantProfile.get(c.plant.sprite);
            if (!sp.present) continue;
            // Double plants are skipped unless both sprites are present.
            PlantProfile.Sprite spTop = isDouble ? PlantProfile.get(c.plant.spriteTop) : null;
            if (isDouble && !spTop.present) continue;

            // Wind push at the tip, scaled by the plant's sway and the altitude response.
            float amp = c.plant.mechanic.swayScale;
            GrassSway.computeColumnInto(bx, bz, t, rain, flow, windOut);
            // The position hash scaled by 2*pi gives each plant its own sway phase, so neighbours
            // don't move in lockstep.
            float phi = GrassSway.hash01(bx, bz) * 6.2832f;
            float climb = c.y * 2.2f;

            float push = amp * WindField.altitudeIRL(c.y, c.y - 1, 0f)
                    * GrassSway.tipPushFrom(windOut[GrassSway.W_LEAN], windOut[GrassSway.W_WHIP],
                    windOut[GrassSway.W_ABSDG], windOut[GrassSway.W_GUST], windOut[GrassSway.W_PHASE],
                    windOut[GrassSway.W_FREQ], t, phi, climb);
            GrassSway.idleFlutterInto(bx, c.y, bz, t, c.plant.mechanic.idle, idle2);
            float dispX = push * windOut[GrassSway.W_DIRX] + idle2[0];
            float dispZ = push * windOut[GrassSway.W_DIRZ] + idle2[1];

            // Biome tint as vertex color.
            int tr = (c.tint >> 16) & 0xFF, tg = (c.tint >> 8) & 0xFF, tb = c.tint & 0xFF;

            // Double plants use their two-part bend profile with doubled displacement;
            // single plants use the sprite's own bend.
            float[][] db = isDouble ? PlantProfile.doubleBend(c.plant) : null;
            if (db != null) {
                float tallX = dispX * 2.0f, tallZ = dispZ * 2.0f;
                for (int plane = 0; plane < 2; plane++)
                    for (int k = 0; k < bands; k++)
                        emitQuad(pose, vc, c.x, c.y, c.z, c.offX, c.offZ, camX, camY, camZ,
                                plane, k, bands, tallX, tallZ, sp, db[0], 0f, c.light, tr, tg, tb, out3);
                // The upper sprite is lifted one block by yOff = 1 and lit with the upper block's
                // light.
                for (int plane = 0; plane < 2; plane++)
                    for (int k = 0; k < bands; k++)
                        emitQuad(pose, vc, c.x, c.y, c.z, c.offX, c.offZ, camX, camY, camZ,
                                plane, k, bands, tallX, tallZ, spTop, db[1], 1f, c.light2, tr, tg, tb, out3);
            } else {
                for (int plane = 0; plane < 2; plane++)
                    for (int k = 0; k < bands; k++)
                        emitQuad(pose, vc, c.x, c.y, c.z, c.offX, c.offZ, camX, camY, camZ,
                                plane, k, bands, dispX, dispZ, sp, sp.bend, 0f, c.light, tr, tg, tb, out3);
            }
        }
    }

    /**
     * Renders the far-field facade plants between {@code nearCap} and {@code farCap}.
     * Plants are thinned to the configured budget, band and plane counts drop with
     * distance, and sway is refreshed on a distance-based cadence.
     */
    private static void renderFacade(PoseStack.Pose pose, VertexConsumer vc,
                                     GrassCrossFacade.Built b,
                                     double camX, double camY, double camZ, Frustum frustum,
                                     boolean cull, float fwdX, float fwdZ,
                                     float t, float rain, int nearCap, int farCap) {
        float nearSq = (float) nearCap * nearCap, farSq = (float) farCap * farCap;
        // Budget is clamped to [1000, 200000]. Example: a configured 500 becomes 1000.
        int budget = Math.max(1000, Math.min(200000, GrassConfig.groundCoverBudget));
        float keep = GrassCrossFacadeMath.crossKeep(b.n, budget);

        // Increments once per facade draw and wraps on int overflow.
        int frame = ++facadeFrame;
        float[] flow = new float[3];
        float[] windOut = new float[8];
        float[] idle2 = new float[2];
        float[] out3 = new float[3];

        for (int i = 0; i < b.n; i++) {
            // Thinning uses a stored per-plant value, so the same plants are dropped every frame
            // instead of flickering. keep >= 1 skips the test entirely.
            if (keep < 1f && b.exist[i] >= keep) continue;
            float bx = b.cx[i] + 0.5f + b.offX[i], bz = b.cz[i] + 0.5f + b.offZ[i];
            double ddx = bx - camX, ddz = bz - camZ;
            float d2 = (float) (ddx * ddx + ddz * ddz);
            if (d2 <= nearSq || d2 > farSq) continue; // inside the near cap: drawn by render()

            GroundCover.Plant plant = b.plant[i];
            boolean isDouble = plant.spriteTop != null;
            float dist = (float) Math.sqrt(d2);
            // Single-plane plants also drop their upper sprite below.
            boolean single = GrassCrossFacadeMath.singlePlane(dist, nearCap, farCap);
            // Two-plane doubles are tested higher up; everything else at the lower sprite.
            double apexY = b.cy[i] + (isDouble && !single ? 1.0 : 0.5);
            if (culled(frustum, cull, ddx, ddz, fwdX, fwdZ, dist, bx, apexY, bz)) continue;

            PlantProfile.Sprite sp = PlantProfile.get(plant.sprite);
            if (!sp.present) continue;
            PlantProfile.Sprite spTop = (isDouble && !single) ? PlantProfile.get(plant.spriteTop) : null;
            boolean drawUpper = spTop != null && spTop.present;

            // Farther plants refresh their sway less often.
            int cadence = GrassCrossFacadeMath.swayCadence(dist, nearCap, farCap);
            // Unlike render(), displacement is read from the built arrays. It changes only when
            // this refresh runs.
            if (GrassStrandRenderer.swayDue(frame, i, cadence))
                GrassCrossFacade.refreshCross(b, i, t, rain, flow, windOut, idle2);

            float dispX = b.dispX[i], dispZ = b.dispZ[i];
            int tr = (b.tint[i] >> 16) & 0xFF, tg = (b.tint[i] >> 8) & 0xFF, tb = b.tint[i] & 0xFF;
            int bands = GrassCrossFacadeMath.lodBands(dist, nearCap, farCap);
            int planeCount = single ? 1 : 2;

            // lodBands must return 1..4, because this table has entries only at those indices.
            float[] bend = FAR_BEND[bands];
            for (int plane = 0; plane < planeCount; plane++)
                for (int k = 0; k < bands; k++)
                    emitQuad(pose, vc, b.cx[i], b.cy[i], b.cz[i], b.offX[i], b.offZ[i],
                            camX, camY, camZ, plane, k, bands, dispX, dispZ, sp, bend, 0f,
                            b.light[i], tr, tg, tb, out3);
            if (drawUpper) {
                float[] bendUp = FAR_BEND_UP[bands];
                for (int plane = 0; plane < planeCount; plane++)
                    for (int k = 0; k < bands; k++)
                        emitQuad(pose, vc, b.cx[i], b.cy[i], b.cz[i], b.offX[i], b.offZ[i],
                                camX, camY, camZ, plane, k, bands, dispX, dispZ, spTop, bendUp, 1f,
                                b.light2[i], tr, tg, tb, out3);
            }
        }
    }


    private static boolean culled(Frustum frustum, boolean cull,
                                  double ddx, double ddz, float fwdX, float fwdZ,
                                  float dist, double wx, double wy, double wz) {
        // With a frustum, plants within 5 blocks are never culled: a single test point can fall
        // outside the view while the plant's geometry still shows.
        if (frustum != null) {
            return dist > 5f && !frustum.pointInFrustum(wx, wy, wz);
        }
        // Without a frustum, only plants more than 6 blocks behind the camera plane are dropped,
        // and only when the pitch gate is on.
        return cull && ddx * fwdX + ddz * fwdZ < -6.0;
    }

    /** One 4-vertex quad of plane {@code plane}, spanning bend rows k and k+1. */
    private static void emitQuad(PoseStack.Pose pose, VertexConsumer vc,
                                 int bcx, int bcy, int bcz, float offX, float offZ,
                                 double camX, double camY, double camZ,
                                 int plane, int k, int bands, float dispX, float dispZ,
                                 PlantProfile.Sprite sp, float[] bend, float yOff,
                                 int light, int tr, int tg, int tb, float[] out3) {
        // All four corners come from the same bend profile and displacement, so adjacent bands
        // share edge positions and the plane stays unbroken.
        emitVertex(pose, vc, bcx, bcy, bcz, offX, offZ, camX, camY, camZ,
                plane, k, 0, bands, dispX, dispZ, sp, bend, yOff, light, tr, tg, tb, out3); // left bottom
        emitVertex(pose, vc, bcx, bcy, bcz, offX, offZ, camX, camY, camZ,
                plane, k, 1, bands, dispX, dispZ, sp, bend, yOff, light, tr, tg, tb, out3); // right bottom
        emitVertex(pose, vc, bcx, bcy, bcz, offX, offZ, camX, camY, camZ,
                plane, k + 1, 1, bands, dispX, dispZ, sp, bend, yOff, light, tr, tg, tb, out3); // right top
        emitVertex(pose, vc, bcx, bcy, bcz, offX, offZ, camX, camY, camZ,
                plane, k + 1, 0, bands, dispX, dispZ, sp, bend, yOff, light, tr, tg, tb, out3); // left top
    }

    private static void emitVertex(PoseStack.Pose pose, VertexConsumer vc,
                                   int bcx, int bcy, int bcz, float offX, float offZ,
                                   double camX, double camY, double camZ,
                                   int plane, int k, int side, int bands,
                                   float dispX, float dispZ, PlantProfile.Sprite sp,
                                   float[] bend, float yOff,
                                   int light, int tr, int tg, int tb, float[] out3) {
        GrassCrossGeom.vertex(plane, k, side, bands, offX, offZ, dispX, dispZ, bend, out3);
        // The camera is subtracted in double before narrowing to float, which keeps precision far
        // from the world origin.
        float wx = (float) ((double) bcx + out3[0] - camX);
        float wy = (float) ((double) bcy + out3[1] + yOff - camY);
        float wz = (float) ((double) bcz + out3[2] - camZ);
        float u = GrassCrossGeom.spriteU(side, sp.u0, sp.u1);
        float v = GrassCrossGeom.spriteV(k, bands, sp.v0, sp.v1);
        vc.addVertex(pose, wx, wy, wz)
                .setColor(tr, tg, tb, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                // Constant up normal.
                .setNormal(pose, 0f, 1f, 0f);
    }
}
