package com.garmera.waves;

import com.garmera.TideLinkChannels;
import com.garmera.engine.event.BlockChangeBus;
import com.garmera.engine.util.TickTimings;
import com.garmera.waves.api.PlunderWaterData;
import com.garmera.waves.api.WaterSample;
import com.garmera.waves.classify.SnapshotStore;
import com.garmera.waves.classify.WaterBodyClassifier;
import com.garmera.waves.classify.WaterColumnCache;
import com.garmera.waves.debug.DebugOverlay;
import com.garmera.waves.gl.RippleSourceTexture;
import com.garmera.waves.gl.ShoreFieldTexture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entrypoint and single coordination point for WindLink water.
 *
 * Two independent layers:
 *
 *  - DATA API: always on. The classifier scans client chunks into {@link WaterColumnCache};
 *    consumers pull columns via {@link #sampleColumn(int, int)}.
 *
 *  - RENDER BRIDGE (shore-field texture): gated by the feedShader setting and Iris presence.
 */
public final class PlunderWaves implements ClientModInitializer {

    /** Mod id. */
    public static final String MOD_ID = "plunderwaves";
    private static final Logger LOG = LoggerFactory.getLogger("windlink/water");

    /** Block-id stamping is disabled. */
    private static final boolean STAMP_BLOCK_IDS = false;

    /**
     * Created when the class loads, so config() returns this instance even before
     * onInitializeClient has run.
     */
    private static final PlunderWavesConfig config = new PlunderWavesConfig();

    /**
     * Null until onInitializeClient runs; public accessors check for null before using it.
     */
    private static WaterBodyClassifier classifier;

    /** Cached bridge-active flag, recomputed by {@link #refreshBridgeFlags()}. */
    private static boolean bridgeActive;

    @Override
    public void onInitializeClient() {
        TideLinkChannels.register();
        PlunderWavesParticles.registerTypes();
        PlunderWavesParticles.registerFactories();
        DebugOverlay.init();
        classifier = new WaterBodyClassifier(config);
        classifier.start();
        // Forward block changes to the classifier.
        BlockChangeBus.subscribe(PlunderWaves::onBlockChanged);

        // Computed before the log line so that the line reports the real bridge state.
        refreshBridgeFlags();

        LOG.info("WindLink water online. Data convention {} - shader bridge {} "
                        + "(iris={}, sodium={}).",
                PlunderWaterData.VERSION,
                bridgeActive ? "ACTIVE (Tier-2 tagging)" : "off (data API only)",
                FabricLoader.getInstance().isModLoaded("iris"),
                FabricLoader.getInstance().isModLoaded("sodium"));

        // Must run after the classifier is assigned: the chunk, tick and disconnect handlers use
        // it without a null check.
        registerEvents();
    }

    private void registerEvents() {
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) ->
                classifier.onChunkLoad(chunk.getPos().x(), chunk.getPos().z()));

        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) ->
                classifier.onChunkUnload(chunk.getPos().x(), chunk.getPos().z()));

        ClientTickEvents.END_CLIENT_TICK.register(PlunderWaves::onTick);

        // On disconnect: reset the classifier and neutralise the shore texture.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            classifier.onWorldUnload();
            WaterRipples.INSTANCE.clear();
            // The texture is only touched while the bridge is active; with the bridge off it is
            // left as is.
            if (bridgeActive) ShoreFieldTexture.INSTANCE.publishNeutral();
        });
    }

    // ---- per-tick drive ----

    private static int lastTickX = Integer.MIN_VALUE, lastTickZ = Integer.MIN_VALUE;

    /**
     * Runs at the end of every client tick. It does no work while there is no level or player, for
     * example on menus or during loading.
     */
    private static void onTick(Minecraft client) {
        DebugOverlay.pollToggle();
        ClientLevel world = client.level;
        LocalPlayer player = client.player;
        if (world == null || player == null) return;

        // An arithmetic shift floor-divides by 16 to give chunk coordinates, negatives included:
        // block 17 gives chunk 1, and block -1 gives chunk -1.
        int pcx = player.getBlockX() >> 4;
        int pcz = player.getBlockZ() >> 4;

        long t0 = System.nanoTime();
        classifier.tick(world, pcx, pcz);
        TickTimings.classify(System.nanoTime() - t0);

        if (config.waterRipples) {
            WaterRipples.INSTANCE.tick(client);
            RippleSourceTexture.INSTANCE.tick();
        }

        // This uses the cached flag, so a change to config.feedShader only takes effect once
        // refreshBridgeFlags has run.
        if (bridgeActive) {
            // Update the shore-field texture around the player.
            long tS = System.nanoTime();
            ShoreFieldTexture.INSTANCE.tick(player.getBlockX(), player.getBlockZ());
            TickTimings.shore(System.nanoTime() - tS);
        } else if (FabricLoader.getInstance().isModLoaded("iris")) {
            // Bridge off but Iris present: flush any pending texture upload.
            ShoreFieldTexture.INSTANCE.flushPendingUpload();
        }
    }

    // ---- accessors ----

    /** Nullable accessor other modules use to read classifier state directly. */
    public static WaterColumnCache classifierCacheOrNull() {
        // The static is read once into a local, so the null check and the call see the same
        // reference.
        WaterBodyClassifier c = classifier;
        return c == null ? null : c.cache();
    }

    public static SnapshotStore snapshotStoreOrNull() {
        WaterBodyClassifier c = classifier;
        return c == null ? null : c.store();
    }

    /**
     * Notifies the classifier of a block change in the given chunk; no-op before initialisation.
     */
    public static void onBlockChanged(int chunkX, int chunkZ) {
        WaterBodyClassifier c = classifier;
        if (c != null) c.onBlockChanged(chunkX, chunkZ);
    }

    /**
     * Block-encoding tag for a terrain column; always -1, the client does no tagging.
     */
    public static int tagForColumn(int x, int z) {
        return PlunderWaterData.NO_TAG;
    }

    /** Whole-column data for external consumers. */
    public static WaterSample sampleColumn(int x, int z) {
        if (classifier == null) return WaterSample.UNKNOWN;
        // A negative payload means the column has no classified entry, and it maps to UNKNOWN like
        // an uninitialised classifier.
        int payload = classifier.cache().payloadAt(x, z);
        return payload < 0 ? WaterSample.UNKNOWN : WaterSample.fromPayload(payload);
    }

    public static boolean isBridgeActive() {
        return bridgeActive;
    }

    /** Block-id stamping is disabled, so this is always false. */
    public static boolean isStampingBlockIds() {
        return STAMP_BLOCK_IDS;
    }

    public static void refreshBridgeFlags() {
        boolean iris = FabricLoader.getInstance().isModLoaded("iris");
        boolean wasActive = bridgeActive;
        // The bridge needs both the feedShader setting and a loaded Iris.
        bridgeActive = config != null && config.feedShader && iris;
        // A neutral texture is published only on the change from active to inactive. Off to off,
        // or on to on, publishes nothing.
        if (wasActive && !bridgeActive) ShoreFieldTexture.INSTANCE.publishNeutral();
    }

    public static PlunderWavesConfig config() {
        return config;
    }

    public static WaterBodyClassifier classifier() {
        return classifier;
    }
}
