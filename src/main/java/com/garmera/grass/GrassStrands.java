package com.garmera.grass;

import com.garmera.engine.render.BlockRenderTakeover;
import com.garmera.wind.WindClock;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.InvalidateRenderStateCallback;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PlunderGrass entry: wires the tick, the render passes and the ground-cover render takeover, and
 * holds the shared column/facade estimators.
 */
public final class GrassStrands {

    private GrassStrands() {}

    private static final Logger LOG = LoggerFactory.getLogger("plundergrass");

    private static final GrassColumns COLUMNS = new GrassColumns();
    private static final GrassFacade FACADE = new GrassFacade();
    // Crossed-quad ground cover estimators.
    private static final GrassCrossColumns CROSS = new GrassCrossColumns();
    private static final GrassCrossFacade CROSS_FACADE = new GrassCrossFacade();

    // Wind time sampled once per tick; volatile: written by the tick, read by the renderers.
    private static volatile float timeBase = 0f;
    // Level rain intensity (0..1) sampled once per tick next to timeBase.
    private static volatile float rainLevel = 0f;
    /**
     * Touched only on the tick thread. It starts false, so when a saved config already owns the
     * ground cover, the first tick with sprites ready forces one rebuild.
     */
    private static boolean lastOwned = false;

    /** Render-loop access for the collector in the same package. */
    static GrassColumns columns() { return COLUMNS; }
    static GrassFacade facade() { return FACADE; }
    /** Render-loop access for the crossed-quad ground-cover collector. */
    static GrassCrossColumns crossColumns() { return CROSS; }
    static GrassCrossFacade crossFacade() { return CROSS_FACADE; }

    /** The mod substitutes for the vanilla ground cover only when hiding is on and the plant sprites
     *  are available. */
    public static boolean ownsGroundCover() {
        // PlantProfile.ready() can be false before sprites load, so ownership can flip on a later
        // tick without any config change.
        return GrassConfig.hideVanillaShortGrass && PlantProfile.ready();
    }

    /** The tick's sway time base ({@code WindClock.time()}). */
    static float timeBase() { return timeBase; }

    /** Rain intensity (0..1) sampled on the last tick. */
    static float rainLevel() { return rainLevel; }

    public static int cachedColumnCount() { return COLUMNS.snapshot().length; }
    /** Facade tufts currently cached. */
    public static int cachedFacadeTuftCount() { return FACADE.snapshot().length; }
    /** Ground-cover facade crosses currently cached. */
    public static int cachedGroundCoverFacadeCount() { return CROSS_FACADE.cachedCrossCount(); }
    /** The ground-cover facade's own far cap, not the strand {@code facadeRadius} setting. */
    public static int groundCoverFacadeRadius() { return CROSS_FACADE.farCap(); }
    public static long columnsGeneration() { return COLUMNS.generation(); }
    public static long facadeGeneration() { return FACADE.generation(); }

    /** Re-probe the column at {@code (x, z)} after its stomp state changed. */
    public static void onStompChanged(int x, int z) { COLUMNS.reprobeColumn(x, z); }

    /** Wire the tick, the render passes, the render takeover and the resource-reload reset. */
    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(GrassStrands::onClientTick);
        LevelRenderEvents.COLLECT_SUBMITS.register(GrassStrandRenderer::collect);
        LevelRenderEvents.AFTER_SOLID_FEATURES.register(GrassCrossRenderer::collect);
        LevelRenderEvents.AFTER_SOLID_FEATURES.register(GrassCrossRenderer::collectFacade);
        // Take over vanilla ground-cover rendering when hiding is on and every sprite the plant needs
        // is present.
        BlockRenderTakeover.register("windlink:ground_cover", state -> {
            // Returning false leaves the block to vanilla rendering.
            if (!GrassConfig.hideVanillaShortGrass) return false;
            GroundCover.Plant p = GroundCover.of(state);
            // A null spriteTop means a single-sprite plant. Otherwise both sprites must be
            // present, or the takeover is refused.
            return p != null && PlantProfile.get(p.sprite).present
                    && (p.spriteTop == null || PlantProfile.get(p.spriteTop).present);
        });
        StompState.init();
        // Resource reload: re-derive colours and sprite probes and drop all cached geometry.
        InvalidateRenderStateCallback.EVENT.register(() -> {
            // Cached geometry is dropped here and rebuilt by the estimators on the following
            // ticks.
            GrassPalette.invalidate();
            WheatPalette.invalidate();
            PlantProfile.invalidate();
            COLUMNS.clear();
            FACADE.clear();
            CROSS.clear();
            CROSS_FACADE.clear();
        });
        LOG.info("PlunderGrass online. Pack-aware strand carpet on the shared wind field (density {}, radius {}).",
                GrassConfig.density, GrassConfig.radius);
    }

    private static void onClientTick(Minecraft client) {
        // A change in ground-cover ownership needs a full chunk rebuild so the takeover applies.
        boolean strands = GrassConfig.enabled;
        boolean groundCover = GrassConfig.hideVanillaShortGrass;
        boolean owned = ownsGroundCover();
        // This runs before the early return, so switching both layers off still triggers the
        // rebuild that hands the ground cover back to vanilla.
        if (owned != lastOwned) { lastOwned = owned; if (client.levelRenderer != null) client.levelRenderer.allChanged(); }
        if (!strands && !groundCover) return;
        ClientLevel level = client.level;
        // With no level loaded, timeBase and rainLevel keep their last values, while the
        // estimators below still tick.
        if (level != null) {
            // The palette is loaded only for strands. Sprite profiles are needed by both layers.
            if (strands) GrassPalette.ensureLoaded();
            PlantProfile.ensureLoaded();
            timeBase = WindClock.time();
            rainLevel = level.getRainLevel(1.0f);
        }
        if (strands) {
            COLUMNS.tick(client);
            FACADE.tick(client);
        }
        // The ground-cover estimators tick whenever either layer is on.
        CROSS.tick(client);
        CROSS_FACADE.tick(client);
    }
}
