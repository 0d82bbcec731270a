package com.garmera.grass;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.garmera.wind.Seasons;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** grass as individual vertical strands on top of every grass column - low-poly textured quads
 *  rendered cutout. GrassStrands is the model; colours, height and sway are all live config.
 *  a far band of small tufts (the facade) fills in past the strand radius. */
public final class GrassStrandRenderer {
    private GrassStrandRenderer() {}

    static final Identifier TEXTURE =
        Identifier.fromNamespaceAndPath("plundergrass", "textures/strand.png");
    // No back-face culling, so each blade quad shows from both sides.
    private static final RenderType RENDER_TYPE = RenderTypes.entityCutoutNoCull(TEXTURE);
    private static final float DEG_TO_RAD = (float) (Math.PI / 180.0);

    // per-channel seasonal tint multiplier, refreshed every frame from Seasons. identity means
    // inactive; when active it is multiplied into the per-blade base and tip colours.
    private static final float[] SEASON_MUL = {1f, 1f, 1f};
    private static volatile boolean SEASON_ACTIVE = false;

    private static int seasonC(int v, int ch) {
        int x = Math.round(v * SEASON_MUL[ch]);
        // Multipliers above 1 can push a channel past 255, so the result is clamped.
        return x < 0 ? 0 : x > 255 ? 255 : x;
    }

    // distance bands (blocks from camera)
    private static final float NEAR_DIST  = 18f; // crossed blades inside this
    private static final float MID_DIST   = 34f;
    private static final float LOD_DIST   = 22f; // extruded blades inside this, flat rows beyond
    private static int frameCounter;
    private static final float FACADE_MID_DIST = 34f;
    private static int facadeFrameCounter;
    private static final float ARCH       = 0.7f;
    private static final int   ARCH_SEG  = 3;    // segments per bent straight blade so it arches, not folds

    public static void collect(LevelRenderContext ctx) {
        if (!GrassConfig.enabled) return;
        CameraRenderState cam = ctx.levelState().cameraRenderState;
        // Returning here leaves SEASON_MUL and SEASON_ACTIVE at their last frame's values.
        if (cam == null || cam.pos == null) return;
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        float t = GrassStrands.timeBase() + partial / 20f;
        float rain = GrassStrands.rainLevel();
        ClientLevel lvl = Minecraft.getInstance().level;
        // floorDiv keeps negative clock times in the correct day, at 24000 ticks per day. With no
        // level, phase 0 is used.
        float sPhase = lvl != null ? Seasons.currentPhase(Math.floorDiv(lvl.getOverworldClockTime(), 24_000L)) : 0f;
        float[] st = Seasons.tint(sPhase);
        // The multipliers are written before the volatile SEASON_ACTIVE write. A thread that reads
        // SEASON_ACTIVE as true therefore also sees these values.
        SEASON_MUL[0] = st[0]; SEASON_MUL[1] = st[1]; SEASON_MUL[2] = st[2];
        // A summed deviation of 0.01 or less counts as identity, so emitBlade skips the
        // per-channel multiply.
        SEASON_ACTIVE = Math.abs(st[0] - 1f) + Math.abs(st[1] - 1f) + Math.abs(st[2] - 1f) > 0.01f;
        double camX = cam.pos.x, camY = cam.pos.y, camZ = cam.pos.z;
        Frustum frustum = cam.cullFrustum; // may be null; culled() then falls back to a yaw test
        // horizontal look direction for view-angle culling
        float yaw = cam.yRot * DEG_TO_RAD;
        float cosPitch = (float) Math.cos(cam.xRot * DEG_TO_RAD);
        // cos > 0.5 means pitch is within 60 degrees of level. Looking steeper than that, the yaw
        // test is disabled because grass behind the camera can be on screen.
        boolean cull = cosPitch > 0.5f; // looking within ~60 deg of horizontal
        float fwdX = -(float) Math.sin(yaw), fwdZ = (float) Math.cos(yaw);

        GrassColumns.Column[] cols = GrassStrands.columns().snapshot();
        if (cols.length > 0) {
            // the baked blade cache is only used above density 100, so only keep it warm then
            if (GrassConfig.density > 100f) GrassBladeCache.maintain(t, rain);
            // The lambda runs later, when the collector flushes, so it captures the snapshot and
            // the camera values by value rather than re-reading them.
            ctx.submitNodeCollector().submitCustomGeometry(ctx.poseStack(), RENDER_TYPE, (pose, vc) ->
                render(pose, vc, cols, camX, camY, camZ, frustum, cull, fwdX, fwdZ, t, rain));
        }
        // small grass tufts past the strand band - the facade
        GrassFacadeCache.Built fb = null;
        if (GrassConfig.facadeEnabled) {
            GrassFacadeCache.maintain(t, rain);
            fb = GrassFacadeCache.live();
            if (fb.totalBlades > 0) {
                // fb is reassigned after it is declared, so it is not effectively final and cannot
                // be captured by the lambda. This final copy is captured instead.
                GrassFacadeCache.Built facade = fb;
                ctx.submitNodeCollector().submitCustomGeometry(ctx.poseStack(), RENDER_TYPE, (pose, vc) ->
                    renderFacade(pose, vc, facade, camX, camY, camZ, frustum, cull, fwdX, fwdZ, t, rain));
            }
        }
    }

    // with a frustum, columns within 5 blocks are never culled so the grass around the camera
    // can't pop; without one, fall back to a yaw test with a wide margin behind the camera.
    private static boolean culled(Frustum frustum, boolean cull,
                                  double ddx, double ddz, float fwdX, float fwdZ,
                                  float dist, double wx, double wy, double wz) {
        // The point tested is the centre of the column's top face. The 5-block guard keeps blades
        // whose base is off-screen but whose tips are visible.
        if (frustum != null) return dist > 5f && !frustum.pointInFrustum(wx, wy, wz);
        // The dot product is the column's signed distance along the look direction, so only
        // columns more than 6 blocks behind the camera plane are dropped.
        return cull && ddx * fwdX + ddz * fwdZ < -6.0;
    }

    private static void render(PoseStack.Pose pose, VertexConsumer vc, GrassColumns.Column[] cols,
                        double camX, double camY, double camZ, Frustum frustum, boolean cull,
                        float fwdX, float fwdZ, float t, float rain) {
        int packRes = GrassPalette.packRes();
        float heightScale = clampF(GrassConfig.heightScale, 0.25f, 3f);
        float widthScale  = clampF(GrassConfig.widthScale, 0.5f, 2f);
        float variance    = clampF(GrassConfig.sizeVariance, 0f, 1f);
        // At widthScale 1 a blade is one texel wide. With packRes 16, halfW is 1/32 and the blade
        // is 1/16 of a block across.
        float halfW = 0.5f / packRes * widthScale;

        // colour adjustment applied after the tint
        float brightness = clampF(GrassConfig.brightness, 0.5f, 1.5f);
        float saturation = clampF(GrassConfig.saturation, 0f, 1.5f);
        float baseShade  = clampF(GrassConfig.baseShade, 0f, 1f);
        float tipLight   = clampF(GrassConfig.tipLight, 0f, 1f);
        boolean colorAdjust = brightness != 1f || saturation != 1f || baseShade != 0f || tipLight != 0f;
        float colorGrain = clampF(GrassConfig.colorGrain, 0f, 1f);

        // shape knobs: lean, clumping, extruded strands
        float angularity = clampF(GrassConfig.angularity, 0f, 1f);
        float clumping   = clampF(GrassConfig.clumping, 0f, 1f);
        boolean depth3d  = GrassConfig.grass3dStrands;
        float depthFactor = clampF(GrassConfig.grass3dDepth, GrassExtrude.MIN_DEPTH, GrassExtrude.MAX_DEPTH);

        float radius = Math.max(4, Math.min(256, GrassConfig.radius));
        float radSq = radius * radius;
        // With radius 64, fadeBand is 9.6, so blades start shrinking at 54.4 blocks and reach zero
        // at the radius.
        float fadeBand = radius * 0.15f;
        // density beyond 100 uses the baked blade cache
        float densityRaw  = Math.max(0f, Math.min(1000f, GrassConfig.density));
        if (densityRaw <= 0f) return;
        GrassBladeCache.Built cache = GrassBladeCache.live();
        if (densityRaw > 100f && cache.totalBlades > 0) {
            renderCached(pose, vc, cache, camX, camY, camZ, frustum, cull, fwdX, fwdZ, t, rain,
                         heightScale, variance, halfW, radius, radSq, fadeBand, densityRaw);
            return;
        }
        float density = Math.min(100f, densityRaw); // the live path caps at 100 per column
        if (density <= 0f) return;
        int perCol = (int) Math.ceil(density);
        // thinning instead of truncation: keep = density/perCol is the fraction of the perCol
        // slots shown, and blades fade in over a narrow band around their threshold.
        float keep = density / perCol;
        // over budget, the keep fraction shrinks so every column thins out instead of some
        // columns being dropped
        float est = cols.length * density;
        // With 2000 columns at density 50, est is 100000; a maxStrands of 50000 halves keep. est
        // is never zero here because cols is non-empty and density is positive.
        if (est > GrassConfig.maxStrands) keep *= GrassConfig.maxStrands / est;

        float[] flow = new float[3]; // shared out-param
        float[] windOut = new float[8];
        for (GrassColumns.Column c : cols) {
            float bx = c.x + 0.5f, bz = c.z + 0.5f;

            double ddx = bx - camX, ddz = bz - camZ;
            float d2 = (float)(ddx * ddx + ddz * ddz);
            if (d2 > radSq) continue;
            float dist = (float) Math.sqrt(d2);
            if (culled(frustum, cull, ddx, ddz, fwdX, fwdZ, dist, bx, c.y + 1, bz)) continue;
            float edgeFade = (radius - dist) / fadeBand;
            if (edgeFade <= 0f) continue;
            if (edgeFade > 1f) edgeFade = 1f;

            GrassSway.computeColumnInto(bx, bz, t, rain, flow, windOut);

            // When the camera is straight above a column centre the direction is undefined, so inv
            // is 0 and the right vector falls back to +x instead of becoming NaN.
            float inv = dist > 0.001f ? 1f / dist : 0f;
            float rx, rz;
            if (GrassConfig.strandsFaceCamera) {
                // camera-faced: right vector = flat perpendicular of the camera direction
                rx = inv == 0f ? 1f : (float)(-ddz * inv);
                rz = inv == 0f ? 0f : (float)(ddx * inv);
            } else {
                // fixed azimuth hashed from the column position
                int hazi = Float.floatToIntBits(bx) * 0x9E3779B1 ^ Integer.rotateLeft(Float.floatToIntBits(bz) * 0x85EBCA77, 15);
                // Only the low 16 bits are used, so azi lies in [0, 2*pi). It depends only on the
                // column position, so a blade keeps its facing from frame to frame.
                float azi = (hazi & 0xFFFF) * 9.58738e-5f; // 2*pi/65536
                rx = (float) Math.cos(azi); rz = (float) Math.sin(azi);
            }

            float baseY = c.y + 1;          // sit on the top face
            float climb = baseY * 2.2f;     // height term for the sway

            int tR = (c.tint >> 16) & 0xFF, tG = (c.tint >> 8) & 0xFF, tB = c.tint & 0xFF;

            // edge fatten: distant blades are widened so they don't thin below a pixel;
            // height stays unchanged so placement is unaffected.
            float fatten = GrassConfig.edgeFatten ? GrassEdge.fatten(dist, baseY - (float) camY) : 1f;
            // extruded blades inside LOD_DIST, otherwise optional crossed quads inside NEAR_DIST
            boolean extruded = depth3d && dist < LOD_DIST;
            boolean nearCross = !extruded && GrassConfig.crossBlades && dist < NEAR_DIST;
            // crossed and extruded blades cost more fill, so keep is reduced; column spread
            // folds into keep once per column
            float keepCol = keep * c.spread;
            if (extruded || nearCross) keepCol = GrassEdge.crossKeep(keepCol);
            // per-blade jittered grid
            for (int i = 0; i < perCol; i++) {
                float hA = GrassSway.hash01(c.x + i * 37.19f, c.z - i * 21.73f);
                // The fade band is 1/12 wide above the threshold. With keepCol 0.5, a blade with
                // hA 0.45 is fully shown, hA 0.55 gets vis 0.4, and hA 0.5833 or more is dropped.
                // A lower keep hides blades one by one instead of cutting off whole columns.
                float vis = (keepCol - hA) * 12f + 1f; // 1 = fully visible
                if (vis <= 0f) continue; // visibility threshold, not a binary prob roll
                if (vis > 1f) vis = 1f;
                float hB = GrassSway.hash01(c.x + 11.3f + i * 5.7f,    c.z + 17.9f + i * 9.1f);
                float hC = GrassSway.hash01(c.x - 7.7f + i * 3.3f,     c.z + 4.1f + i * 6.9f);
                float hD = GrassSway.hash01(c.x + 23.1f + i * 13.7f,   c.z - 9.4f + i * 2.6f);
                float hE = GrassSway.hash01(c.x - 15.9f + i * 8.9f,    c.z - 3.2f + i * 12.3f);
                // The base snaps to the centre of one of packRes sub-cells. With packRes 16 and hB
                // 0.3 it lands in cell 4, at 0.28125 into the block.
                float baseX = c.x + ((int)(hB * packRes) + 0.5f) / packRes;
                float baseZ = c.z + ((int)(hC * packRes) + 0.5f) / packRes;

                int lenPx = GrassPalette.pickLenPx(hD);
                // per-blade size jitter, hashed so it is deterministic
                float wj = 1f, hj = 1f;
                if (variance > 0f) {
                    float hV = GrassSway.hash01(c.x + 31.7f + i * 7.3f, c.z + 27.3f + i * 11.7f);
                    // spread lies in [-variance, variance]. At variance 1, height ranges over
                    // 0.5..1.5 and width over 0.75..1.25.
                    float spread = (hV * 2f - 1f) * variance;
                    hj = 1f + spread * 0.5f;
                    wj = 1f + spread * 0.25f;
                }
                // lenPx/packRes converts pixel length to blocks: 8 px at packRes 16 is half a
                // block before scaling.
                float h = (lenPx / (float) packRes) * heightScale * hj * vis * edgeFade * c.spread;
                // Faded or tiny blades under 0.01 blocks are skipped rather than emitted as
                // slivers.
                if (h < 0.01f) continue;
                float halfWEff = halfW * wj * fatten;

                // sway follows the shared column wind; the blade's phase comes from its hash
                float phi = hE * 6.2832f;
                float push = GrassSway.tipPushFrom(windOut[GrassSway.W_LEAN], windOut[GrassSway.W_WHIP],
                        windOut[GrassSway.W_ABSDG], windOut[GrassSway.W_GUST], windOut[GrassSway.W_PHASE],
                        windOut[GrassSway.W_FREQ], t, phi, climb) / GrassConfig.stiffness;

                // base and tip colours from the palette, tinted by the column
                int pb = GrassPalette.tintTexel(GrassPalette.pickBaseTexel(hA), tR, tG, tB);
                int pt = GrassPalette.tintTexel(GrassPalette.pickTipTexel(hA), tR, tG, tB);
                // The colour order is tint, then adjustment, then grain, then AO. The seasonal
                // multiply comes last, in emitBlade.
                if (colorAdjust) { // base leans darker, tip lighter
                    pb = adjusted(pb >> 16 & 0xFF, pb >> 8 & 0xFF, pb & 0xFF, -baseShade, saturation, brightness);
                    pt = adjusted(pt >> 16 & 0xFF, pt >> 8 & 0xFF, pt & 0xFF, tipLight, saturation, brightness);
                }
                if (colorGrain > 0f) { // shared tone jitter so a strand's pixels stay coherent
                    // One seed drives both base and tip, so both ends shift by the same amount.
                    float hG = GrassSway.hash01(c.x + 71.3f + i * 4.9f, c.z - 53.7f + i * 10.3f);
                    pb = grained(pb, hG, colorGrain);
                    pt = grained(pt, hG, colorGrain);
                }
                // per-blade AO: blades near occluded column edges are darker
                if (c.aoMask != 0) {
                    // baseX and baseZ lie strictly inside the block, so fx and fz stay in (0, 1).
                    float fx = baseX - c.x, fz = baseZ - c.z; // 0..1 in column
                    pb = aoDarken(pb, fx, fz, c.aoMask);
                    pt = aoDarken(pt, fx, fz, c.aoMask);
                }
                int r = pb >> 16 & 0xFF, g = pb >> 8 & 0xFF, b = pb & 0xFF;
                int rT = pt >> 16 & 0xFF, gT = pt >> 8 & 0xFF, bT = pt & 0xFF;
                float x0 = (float)(baseX - camX), y0 = (float)(baseY - camY), z0 = (float)(baseZ - camZ);
                // angularity: per-blade stair-stepped lean, hashed, with a random side
                float lean = 0f;
                if (angularity > 0f) {
                    float hL = GrassSway.hash01(c.x - 27.7f + i * 15.1f, c.z + 33.9f + i * 4.7f);
                    float hS = GrassSway.hash01(c.x + 41.3f + i * 6.1f, c.z - 19.1f + i * 8.3f);
                    lean = angularity * hL * hL * (hS < 0.5f ? -1f : 1f); // quadratic: most leans stay small
                }
                // clumping: a fraction of blades spawn 2-4 side-by-side copies within the slot
                int blades = 1;
                if (clumping > 0f) {
                    float hT = GrassSway.hash01(c.x + 51.9f + i * 9.7f, c.z + 45.1f + i * 3.9f);
                    if (hT < clumping)
                        blades = 2 + (int)(hT * 997f) % 3; // 2..4
                }
                for (int bl = 0; bl < blades; bl++) {
                    float bladeH = h, bladeLean = lean, basePix = 0f;
                    if (bl > 0) {
                        float hBl = GrassSway.hash01(c.x + 61.7f + bl * 17.3f + i * 5.3f,
                                                     c.z - 37.3f + bl * 13.1f + i * 7.9f);
                        // One step is a full blade width, so copies sit beside the original
                        // without overlapping. Copy 1 goes left and copy 2 right; copy 3 goes two
                        // steps to a hashed side.
                        basePix = bl == 1 ? -1f : bl == 2 ? 1f : (hBl < 0.5f ? -2f : 2f);
                        // Side copies range from 0.7 to 1.25 of the main blade's height. Their
                        // lean stays within [-1, 1].
                        bladeH = h * (0.7f + hBl * 0.55f); // side blades vary in height
                        bladeLean = clampF(lean + (hBl - 0.5f) * 0.35f, -1f, 1f);
                    }
                    if (extruded) {
                        emitExtrudedBlade(pose, vc, x0, y0, z0, rx, rz, halfWEff, bladeH, lenPx, bladeLean, basePix, push,
                            windOut[GrassSway.W_DIRX], windOut[GrassSway.W_DIRZ], r, g, b, rT, gT, bT, c.light, depthFactor);
                    } else {
                        emitBlade(pose, vc, x0, y0, z0, rx, rz, halfWEff, bladeH, lenPx, bladeLean, basePix, push,
                            windOut[GrassSway.W_DIRX], windOut[GrassSway.W_DIRZ], r, g, b, rT, gT, bT, c.light, nearCross);
                    }
                }
            }
        }
    }

    /** sway refresh cadence: true once every {@code cadence} frames, staggered by column index.
     *  cadence must be a power of two (mask, not modulo). */
    static boolean swayDue(int frame, int colIndex, int cadence) {
        // The mask only equals a modulo when cadence is a power of two: cadence 8 masks with 7, so
        // each column refreshes when (frame + colIndex) is a multiple of 8, and adding colIndex
        // spreads the refreshes so about one column in eight updates per frame. Cadence 1 masks
        // with 0 and is always due.
        return ((frame + colIndex) & (cadence - 1)) == 0;
    }

    // the baked blade cache: per-blade data is precomputed, so the loop only reads it back.
    // cull and fade logic mirrors render().
    private static void renderCached(PoseStack.Pose pose, VertexConsumer vc, GrassBladeCache.Built b,
                              double camX, double camY, double camZ, Frustum frustum, boolean cull,
                              float fwdX, float fwdZ, float t, float rain,
                              float heightScale, float variance, float halfW,
                              float radius, float radSq, float fadeBand, float densityRaw) {
        int frame = ++frameCounter;
        int budget = Math.max(1, GrassConfig.maxStrands);
        // budget is at least 1, so a zero or negative maxStrands still keeps a tiny fraction and
        // the division is always defined. The fraction never goes above 1.
        float keep = b.totalBlades > 0 ? Math.min(1f, (float) budget / b.totalBlades) : 0f;
        float[] flow = new float[3];
        float[] windOut = new float[8];
        boolean depth3d = GrassConfig.grass3dStrands;
        float depthFactor = clampF(GrassConfig.grass3dDepth, GrassExtrude.MIN_DEPTH, GrassExtrude.MAX_DEPTH);
        int nCols = b.columnCount();
        for (int oi = 0; oi < nCols; oi++) {
            float bx = b.colX[oi] + 0.5f, bz = b.colZ[oi] + 0.5f;
            double ddx = bx - camX, ddz = bz - camZ;
            float d2 = (float)(ddx * ddx + ddz * ddz);
            if (d2 > radSq) continue;
            float dist = (float) Math.sqrt(d2);
            if (culled(frustum, cull, ddx, ddz, fwdX, fwdZ, dist, bx, b.colY[oi] + 1, bz)) continue;
            float edgeFade = (radius - dist) / fadeBand;
            if (edgeFade <= 0f) continue;
            if (edgeFade > 1f) edgeFade = 1f;

            // cadence ladder: every frame / every 8th / every 16th by distance
            int cadence = dist < NEAR_DIST ? 1 : dist < MID_DIST ? 8 : 16;
            if (swayDue(frame, oi, cadence))
                GrassBladeCache.refreshColumn(b, oi, t, rain, flow, windOut);

            // Between refreshes these hold the wind from the last due frame, up to cadence-1
            // frames old.
            float dirX = b.cwDirX[oi], dirZ = b.cwDirZ[oi];

            float fatten = GrassConfig.edgeFatten
                ? GrassEdge.fatten(dist, (b.colY[oi] + 1) - (float) camY) : 1f;
            float colSpread = b.colSpread[oi];
            // detail LOD: past LOD_DIST blades are flat - no extrusion, no lean
            boolean lod = dist > LOD_DIST;
            boolean extruded = depth3d && !lod;
            boolean nearCross = !extruded && GrassConfig.crossBlades && dist < NEAR_DIST;
            // optional distance LOD thins coverage gradually instead of cutting it
            float keepCol = keep * colSpread;
            if (GrassConfig.distanceLod) keepCol *= GrassCull.coverageKeep(dist, radius);
            if (extruded || nearCross) keepCol = GrassEdge.crossKeep(keepCol);
            // camera-facing right vector
            float inv = dist > 0.001f ? 1f / dist : 0f;
            float rx = inv == 0f ? 1f : (float)(-ddz * inv);
            float rz = inv == 0f ? 0f : (float)(ddx * inv);
            int light = b.colLight[oi];

            int start = b.colStart[oi], end = start + b.colCount[oi];
            for (int j = start; j < end; j++) {
                // soft visibility threshold per blade
                float vis = (keepCol - b.exist[j]) * 12f + 1f;
                if (vis <= 0f) continue;
                if (vis > 1f) vis = 1f;
                float wj = 1f, hj = 1f;
                if (variance > 0f) {
                    float spread = b.varSeed[j] * variance;
                    hj = 1f + spread * 0.5f;
                    wj = 1f + spread * 0.25f;
                }
                float h = b.lenBase[j] * heightScale * hj * vis * edgeFade * colSpread;
                if (h < 0.01f) continue;
                float halfWEff = halfW * wj * fatten;

                int pb = b.colorBase[j], pt = b.colorTip[j];
                float x0 = (float)(b.bx[j] - camX), y0 = (float)(b.by[j] - camY), z0 = (float)(b.bz[j] - camZ);
                // detail-LOD rung: no lean
                float lean = lod ? 0f : b.lean[j];
                int r = pb >> 16 & 0xFF, g = pb >> 8 & 0xFF, bb = pb & 0xFF;
                int rT = pt >> 16 & 0xFF, gT = pt >> 8 & 0xFF, bT = pt & 0xFF;
                if (extruded) {
                    emitExtrudedBlade(pose, vc, x0, y0, z0, rx, rz, halfWEff, h, b.lenPx[j], lean, b.basePix[j],
                        b.push[j], dirX, dirZ, r, g, bb, rT, gT, bT, light, depthFactor);
                } else {
                    emitBlade(pose, vc, x0, y0, z0, rx, rz, halfWEff, h, b.lenPx[j], lean, b.basePix[j],
                        b.push[j], dirX, dirZ, r, g, bb, rT, gT, bT, light, nearCross);
                }
            }
        }
    }

    // the facade: short baked tufts in the band between the strand radius and the facade radius,
    // frustum-culled, dissolved by distance and swayed by one wind per tuft.
    /** tuft geometry from the baked fields; wind read once per tuft (dirX/dirZ/push). */
    private static void renderFacade(PoseStack.Pose pose, VertexConsumer vc, GrassFacadeCache.Built b,
                              double camX, double camY, double camZ, Frustum frustum, boolean cull,
                              float fwdX, float fwdZ, float t, float rain) {
        int packRes = GrassPalette.packRes();
        float heightScale = clampF(GrassConfig.heightScale, 0.25f, 3f);
        float widthScale  = clampF(GrassConfig.widthScale, 0.5f, 2f);
        float halfW = 0.5f / packRes * widthScale;

        float inner = Math.max(4, Math.min(256, GrassConfig.radius));
        // far is at least 8 blocks beyond inner and capped at 1024. inner is at most 256, so the
        // cap never undercuts inner + 8.
        float far   = Math.max(inner + 8f, Math.min(1024, GrassConfig.facadeRadius)); // at least 8 blocks past the strand band
        float keepBase = clampF(GrassConfig.facadeDensity, 0f, 1f);

        int frame = ++facadeFrameCounter;
        float[] flow = new float[3];
        float[] windOut = new float[8];
        int nt = b.tuftCount();
        for (int ti = 0; ti < nt; ti++) {
            float bx = b.tx[ti] + 0.5f, bz = b.tz[ti] + 0.5f;
            double ddx = bx - camX, ddz = bz - camZ;
            // There is no radSq early-out because the facade band lies beyond the strand radius.
            // Visibility decides the band.
            float dist = (float) Math.sqrt((float)(ddx * ddx + ddz * ddz));
            float vis = GrassFacadeMath.visibility(dist, inner, far);
            if (vis <= 0f) continue; // outside the band: don't pay to emit anything
            if (culled(frustum, cull, ddx, ddz, fwdX, fwdZ, dist, bx, b.ty[ti] + 1, bz)) continue;
            // per-tuft dissolve threshold over the band
            float keep = GrassFacadeMath.keepFraction(dist, inner, far, keepBase);
            // The dissolve band is 1/8 wide, softer than the 1/12 of the strand paths.
            float softVis = (keep - b.tExist[ti]) * 8f + 1f;
            if (softVis <= 0f) continue;
            if (softVis > 1f) softVis = 1f;
            float heightFactor = vis * softVis;

            // wind is per tuft, so it is refreshed per tuft on a cadence
            int cadence = dist < MID_DIST ? 8 : 16;
            if (swayDue(frame, ti, cadence))
                GrassFacadeCache.refreshTuft(b, ti, t, rain, flow, windOut);
            float dirX = b.tDirX[ti], dirZ = b.tDirZ[ti], push = b.tPush[ti];
            float inv = dist > 0.001f ? 1f / dist : 0f;
            float rx = inv == 0f ? 1f : (float)(-ddz * inv);
            float rz = inv == 0f ? 0f : (float)(ddx * inv);
            int light = b.tLight[ti];
            int start = b.tStart[ti], end = start + b.tCount[ti];
            for (int j = start; j < end; j++) {
                float h = b.lenBase[j] * heightScale * heightFactor;
                if (h < 0.01f) continue;
                int pb = b.colorBase[j], pt = b.colorTip[j];
                float x0 = (float)(b.bx[j] - camX), y0 = (float)(b.by[j] - camY), z0 = (float)(b.bz[j] - camZ);
                // Facade tufts always take the straight path: two pixel rows, no lean, no cross.
                emitBlade(pose, vc, x0, y0, z0, rx, rz, halfW, h, 2, 0f, b.basePix[j], push,
                          dirX, dirZ, pb >> 16 & 0xFF, pb >> 8 & 0xFF, pb & 0xFF,
                          pt >> 16 & 0xFF, pt >> 8 & 0xFF, pt & 0xFF, light, false);
            }
        }
    }

    /** arch profile of the bend: the sway offset grows faster toward the tip. */
    private static float archF(float f) { return f * (0.3f + ARCH * f); }

    /** one blade with the seasonal tint applied; {@code cross} adds the same blade rotated
     *  90 degrees about y. */
    private static void emitBlade(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float z0,
                           float rx, float rz, float halfWEff, float h, int lenPx, float lean,
                           float basePix, float push, float windX, float windZ,
                           int r, int g, int b, int rT, int gT, int bT, int light, boolean cross) {
        if (SEASON_ACTIVE) { r = seasonC(r, 0); g = seasonC(g, 1); b = seasonC(b, 2);
            // Applying the tint here covers the live, cached and facade paths alike, including
            // colours baked before the season changed.
            rT = seasonC(rT, 0); gT = seasonC(gT, 1); bT = seasonC(bT, 2); }
        emitOneBlade(pose, vc, x0, y0, z0, rx, rz, halfWEff, h, lenPx, lean, basePix, push,
                windX, windZ, r, g, b, rT, gT, bT, light);
        if (cross) { // crossed quads: +90 deg about y = (-rz, rx).
            // emit the identical blade in the perpendicular plane -> an X from one data set.
            emitOneBlade(pose, vc, x0, y0, z0, -rz, rx, halfWEff, h, lenPx, lean, basePix, push,
                    windX, windZ, r, g, b, rT, gT, bT, light);
        }
    }

    private static void emitOneBlade(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float z0,
                              float rx, float rz, float halfWEff, float h, int lenPx, float lean,
                              float basePix, float push, float windX, float windZ,
                              int r, int g, int b, int rT, int gT, int bT, int light) {
        float rXs = rx * halfWEff, rZs = rz * halfWEff;
        // Sway is capped at 1.3 blade heights either way. With push 0.65, off is 0.65h, bendFrac
        // is 0.5 and the top drops to 0.8625h.
        float off = push * h, offCap = 1.3f * h;       // full sway range, bounded
        if (off > offCap) off = offCap; else if (off < -offCap) off = -offCap;
        // offCap is zero only when h is zero, so this guard avoids 0/0.
        float bendFrac = offCap > 0f ? Math.abs(off) / offCap : 0f;
        float topY = h * (1f - 0.55f * bendFrac * bendFrac); // a strong bend lowers the blade top
        float offX = windX * off, offZ = windZ * off;
        float stepUnit = 2f * halfWEff;
        float baseOff = basePix * stepUnit;            // clumped copies shift sideways by whole steps
        if (lean == 0f) {
            // straight blade: split into ARCH_SEG segments so the bend arches
            float sx0 = rx * baseOff, sz0 = rz * baseOff;
            // A sway under 2% of the height gets one quad with the full base-to-tip gradient.
            if (Math.abs(off) < 0.02f * h) { // near-still: one quad
                emitRun(pose, vc, x0, y0, z0, rXs, rZs, sx0, sz0, 0f, 1f, topY,
                    offX, offZ, r, g, b, rT, gT, bT, light);
                return;
            }
            for (int s = 0; s < ARCH_SEG; s++) {
                float f0 = s / (float) ARCH_SEG, f1 = (s + 1) / (float) ARCH_SEG;
                // Colours are lerped at each segment boundary, so the gradient stays continuous
                // across the three quads.
                int rA = lerp255(r, rT, f0), gA = lerp255(g, gT, f0), bA = lerp255(b, bT, f0);
                int rB = lerp255(r, rT, f1), gB = lerp255(g, gT, f1), bB = lerp255(b, bT, f1);
                emitRun(pose, vc, x0, y0, z0, rXs, rZs, sx0, sz0, f0, f1, topY,
                    offX, offZ, rA, gA, bA, rB, gB, bB, light);
            }
            return;
        }
        // leaning blade: one quad per run of pixel rows sharing the same stair step
        int rows = Math.max(1, lenPx);
        int prevStep = 0;
        int runStart = 0;
        for (int k = 1; k <= rows; k++) {
            // Integer.MIN_VALUE never equals a real step, so the last row always differs from
            // prevStep and the final run is flushed.
            int step = k < rows ? stepAt(lean, k) : Integer.MIN_VALUE; // MIN = force flush
            if (k == rows || step != prevStep) {
                float f0 = runStart / (float) rows, f1 = k / (float) rows;
                // The run is drawn at the step it accumulated, not at the step that ended it.
                float side = baseOff + prevStep * stepUnit; // committed diagonal side
                int rA = lerp255(r, rT, f0), gA = lerp255(g, gT, f0), bA = lerp255(b, bT, f0);
                int rB = lerp255(r, rT, f1), gB = lerp255(g, gT, f1), bB = lerp255(b, bT, f1);
                float sx = rx * side, sz = rz * side;
                float yA = f0 * topY, yB = f1 * topY;
                float aF0 = archF(f0), aF1 = archF(f1);
                // v runs from 1 at the base to 0 at the top, so the bottom of the texture sits at
                // the root.
                vertex(pose, vc, x0 + sx - rXs + offX * aF0, y0 + yA, z0 + sz - rZs + offZ * aF0, 0f, 1f - f0, rA, gA, bA, light);
                vertex(pose, vc, x0 + sx + rXs + offX * aF0, y0 + yA, z0 + sz + rZs + offZ * aF0, 1f, 1f - f0, rA, gA, bA, light);
                vertex(pose, vc, x0 + sx + rXs + offX * aF1, y0 + yB, z0 + sz + rZs + offZ * aF1, 1f, 1f - f1, rB, gB, bB, light);
                vertex(pose, vc, x0 + sx - rXs + offX * aF1, y0 + yB, z0 + sz - rZs + offZ * aF1, 0f, 1f - f1, rB, gB, bB, light);
                runStart = k;
                // prevStep must still hold the last run's step when that run is drawn, so it only
                // advances while rows remain.
                if (k < rows) prevStep = step;
            }
        }
    }

    /** stair step at row k: round(|lean| * k), capped at k, sign applied AFTER rounding so
     *  opposite lean signs stay symmetric. */
    private static int stepAt(float lean, int k) {
        // With lean 0.3 the steps for rows 1..5 are 0, 1, 1, 1, 2, and rows sharing a step merge
        // into one quad. Rounding the magnitude first matters because Math.round(-0.5) is 0 while
        // Math.round(0.5) is 1. The cap only binds when |lean| exceeds 1.
        int s = Math.round(Math.abs(lean) * k);
        if (s > k) s = k;
        return lean < 0f ? -s : s;
    }

    /** one quad from height fraction f0 to f1, coloured from (r,g,b) at the bottom to
     *  (rT,gT,bT) at the top. UVs vary along v only. */
    private static void emitRun(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float z0,
                         float rXs, float rZs, float sx, float sz, float f0, float f1, float topY,
                         float offX, float offZ, int r, int g, int b, int rT, int gT, int bT, int light) {
        float yA = f0 * topY, yB = f1 * topY;
        float aF0 = archF(f0), aF1 = archF(f1);
        vertex(pose, vc, x0 + sx - rXs + offX * aF0, y0 + yA, z0 + sz - rZs + offZ * aF0, 0f, 1f - f0, r, g, b, light);
        vertex(pose, vc, x0 + sx + rXs + offX * aF0, y0 + yA, z0 + sz + rZs + offZ * aF0, 1f, 1f - f0, r, g, b, light);
        vertex(pose, vc, x0 + sx + rXs + offX * aF1, y0 + yB, z0 + sz + rZs + offZ * aF1, 1f, 1f - f1, rT, gT, bT, light);
        vertex(pose, vc, x0 + sx - rXs + offX * aF1, y0 + yB, z0 + sz - rZs + offZ * aF1, 0f, 1f - f1, rT, gT, bT, light);
    }

    /** extruded blade: the front quad, a shaded back quad shifted by the depth, and two side
     *  faces closing both edges between them. depth = GrassExtrude.depth(halfWEff, depthFactor). */
    private static void emitExtrudedBlade(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float z0,
                                   float rx, float rz, float halfWEff, float h, int lenPx, float lean, float basePix,
                                   float push, float windX, float windZ,
                                   int r, int g, int b, int rT, int gT, int bT, int light, float depthFactor) {
        // front face
        emitOneBlade(pose, vc, x0, y0, z0, rx, rz, halfWEff, h, lenPx, lean, basePix, push, windX, windZ, r, g, b, rT, gT, bT, light);

        float depth = GrassExtrude.depth(halfWEff, depthFactor);
        // The back face sits depth behind the front, on the side opposite n0.
        float bshx = -GrassExtrude.n0x(rx, rz) * depth, bshz = -GrassExtrude.n0z(rx, rz) * depth;
        // back face: the same blade, offset and shaded
        emitOneBlade(pose, vc, x0 + bshx, y0, z0 + bshz, rx, rz, halfWEff, h, lenPx, lean, basePix, push, windX, windZ,
            shade8(r), shade8(g), shade8(b), shade8(rT), shade8(gT), shade8(bT), light);

        // tip point identical to the quad's topY + bend offset, so the side faces meet the tip
        float offv = push * h, offCap = 1.3f * h;
        if (offv > offCap) offv = offCap; else if (offv < -offCap) offv = -offCap;
        float bendFrac = offCap > 0f ? Math.abs(offv) / offCap : 0f;
        float topY = h * (1f - 0.55f * bendFrac * bendFrac);
        float offX = windX * offv, offZ = windZ * offv;
        float stepUnit = 2f * halfWEff;
        float baseOff = basePix * stepUnit;
        // The tip offset comes from the stair step of the top run (row lenPx - 1), so the side faces
        // end where the leaning blade ends.
        float sideTip = baseOff + stepAt(lean, Math.max(1, lenPx) - 1) * stepUnit;
        // side faces run along both edges of the front quad, from base to tip
        float rXs = rx * halfWEff, rZs = rz * halfWEff;
        float fbx = x0 + rx * baseOff, fbz = z0 + rz * baseOff;
        float ftx = x0 + rx * sideTip + offX, ftz = z0 + rz * sideTip + offZ;
        float fty = y0 + topY;
        emitSideFace(pose, vc, fbx - rXs, y0, fbz - rZs, ftx - rXs, fty, ftz - rZs, bshx, bshz, r, g, b, rT, gT, bT, light);
        emitSideFace(pose, vc, fbx + rXs, y0, fbz + rZs, ftx + rXs, fty, ftz + rZs, bshx, bshz, r, g, b, rT, gT, bT, light);
    }

    /** one side-wall quad between a front edge (base to tip) and its copy shifted by
     *  (bshx, bshz). UV u = 0.5 samples the middle of the strand texture. */
    private static void emitSideFace(PoseStack.Pose pose, VertexConsumer vc, float fbx, float fby, float fbz,
                              float ftx, float fty, float ftz, float bshx, float bshz,
                              int r, int g, int b, int rT, int gT, int bT, int light) {
        vertex(pose, vc, fbx,        fby, fbz,        0.5f, 1f, r,  g,  b,  light);
        vertex(pose, vc, fbx + bshx, fby, fbz + bshz, 0.5f, 1f, r,  g,  b,  light);
        vertex(pose, vc, ftx + bshx, fty, ftz + bshz, 0.5f, 0f, rT, gT, bT, light);
        vertex(pose, vc, ftx,        fty, ftz,        0.5f, 0f, rT, gT, bT, light);
    }

    /**
     * The back face is 10% darker so the extrusion reads as depth.
     */
    private static int shade8(int c) { int v = Math.round(c * GrassExtrude.SHADE); return v < 0 ? 0 : Math.min(v, 255); }
    private static int lerp255(int a, int bCh, float f) {
        int v = Math.round(a + (bCh - a) * f);
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /**
     * colour adjustment: move the rgb toward white ({@code shift} > 0) or toward black
     * ({@code shift} < 0), scale saturation around the luminance, then scale brightness.
     * returns the adjusted 0xRRGGBB.
     */
    public static int adjusted(int r, int g, int b, float shift, float sat, float bright) {
        // A positive shift blends toward white and a negative one scales toward black. With r 100,
        // shift 0.2 gives 131 and shift -0.2 gives 80. A sat of 0 yields pure grey.
        float rf = shift >= 0 ? r + (255f - r) * shift : r * (1f + shift);
        float gf = shift >= 0 ? g + (255f - g) * shift : g * (1f + shift);
        float bf = shift >= 0 ? b + (255f - b) * shift : b * (1f + shift);
        float lum = 0.299f * rf + 0.587f * gf + 0.114f * bf;
        rf = (lum + (rf - lum) * sat) * bright;
        gf = (lum + (gf - lum) * sat) * bright;
        bf = (lum + (bf - lum) * sat) * bright;
        int ri = Math.round(rf), gi = Math.round(gf), bi = Math.round(bf);
        ri = ri < 0 ? 0 : Math.min(ri, 255);
        gi = gi < 0 ? 0 : Math.min(gi, 255);
        bi = bi < 0 ? 0 : Math.min(bi, 255);
        return (ri << 16) | (gi << 8) | bi;
    }

    /**
     * per-strand colour grain: three decorrelated hashes of the per-blade seed nudge hue
     * (up to ~5 deg), saturation (+-5%) and brightness (+-8%), so a strand's base and tip stay
     * coherent rather than per-pixel noise. {@code grain} 0..1 scales the amplitudes.
     */
    public static int grained(int rgb, float seed, float grain) {
        if (grain <= 0f) return rgb;
        // Multiplying one seed by three different constants gives three separate jitter values in
        // [-1, 1).
        float h1 = frac(seed * 12.9898f) * 2f - 1f;  // hue axis  [-1, 1]
        float h2 = frac(seed * 78.233f)  * 2f - 1f;  // value     [-1, 1]
        float h3 = frac(seed * 37.719f)  * 2f - 1f;  // chroma    [-1, 1]
        float rf = rgb >> 16 & 0xFF, gf = rgb >> 8 & 0xFF, bf = rgb & 0xFF;
        // hue: rotate in the plane perpendicular to the gray axis
        float a = h1 * 0.0873f * grain * 0.57735f; // ~5deg at grain=1; 1/sqrt(3)
        float nr = rf + a * (gf - bf);
        float ng = gf + a * (bf - rf);
        float nb = bf + a * (rf - gf);
        // chroma + value: scale around the luminance, then scale brightness
        float sat = 1f + h3 * 0.05f * grain;
        float bright = 1f + h2 * 0.08f * grain;
        float lum = 0.299f * nr + 0.587f * ng + 0.114f * nb;
        nr = (lum + (nr - lum) * sat) * bright;
        ng = (lum + (ng - lum) * sat) * bright;
        nb = (lum + (nb - lum) * sat) * bright;
        int ri = Math.round(nr), gi = Math.round(ng), bi = Math.round(nb);
        ri = ri < 0 ? 0 : Math.min(ri, 255);
        gi = gi < 0 ? 0 : Math.min(gi, 255);
        bi = bi < 0 ? 0 : Math.min(bi, 255);
        return (ri << 16) | (gi << 8) | bi;
    }

    private static float frac(float v) { return v - (float) Math.floor(v); }

    /** per-blade AO: darken blades within 0.35 of an occluded column edge.
     *  mask bits: 1=-x 2=+x 4=-z 8=+z. */
    static int aoDarken(int rgb, float fx, float fz, int aoMask) {
        if (aoMask == 0) return rgb;
        float dark = 0f;
        // dark is 0 at 0.35 from an edge and 1 at the edge. With fx 0.1 and the -x bit set, dark
        // is about 0.714 and the colour scales by about 0.82.
        if ((aoMask & 1) != 0) dark = Math.max(dark, (0.35f - fx) / 0.35f);          // edge at -x
        if ((aoMask & 2) != 0) dark = Math.max(dark, (fx - 0.65f) / 0.35f);          // edge at +x
        if ((aoMask & 4) != 0) dark = Math.max(dark, (0.35f - fz) / 0.35f);          // edge at -z
        // The edges combine with max, not a sum, so a corner is no darker than its darkest edge.
        if ((aoMask & 8) != 0) dark = Math.max(dark, (fz - 0.65f) / 0.35f);          // edge at +z
        if (dark <= 0f) return rgb;
        float f = 1f - 0.25f * Math.min(dark, 1f);                                   // up to -25% brightness
        return scaleRgb(rgb, f);
    }

    private static int scaleRgb(int rgb, float f) {
        // f here is never below 0.75, so only the upper clamp is needed.
        int r = Math.min(255, Math.round(((rgb >> 16) & 255) * f));
        int g = Math.min(255, Math.round(((rgb >> 8) & 255) * f));
        int b = Math.min(255, Math.round((rgb & 255) * f));
        return (r << 16) | (g << 8) | b;
    }

    private static float clampF(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

    private static void vertex(PoseStack.Pose pose, VertexConsumer vc, float x, float y, float z,
                        float u, float v, int r, int g, int b, int light) {
        // Every face gets an upward normal and full alpha, so all blades are lit as horizontal
        // surfaces regardless of their facing.
        vc.addVertex(pose, x, y, z).setColor(r, g, b, 255).setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0, 1, 0);
    }
}
