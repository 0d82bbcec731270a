/*
 * Draws a text debug HUD in the top-left corner showing one of two status pages, or nothing,
 * according to a static page counter. init must run once to register the key mapping and the HUD
 * callback; pollToggle then has to be called repeatedly to turn queued key presses into page
 * changes, and render reads the page on every HUD pass. Each page is built fresh as an array of
 * strings from static getters on the water, wind, grass, dust, light, heat and config code, which
 * are only read here and never changed.
 */
package com.garmera.waves.debug;

import com.mojang.blaze3d.platform.InputConstants;
import com.garmera.dust.DustSpawner;
import com.garmera.engine.config.ConfigManager;
import com.garmera.engine.util.TickTimings;
import com.garmera.grass.GrassConfig;
import com.garmera.heat.HeatSystem;
import com.garmera.light.LightSystem;
import com.garmera.waves.PlunderWaves;
import com.garmera.waves.PlunderWavesConfig;
import com.garmera.waves.api.PlunderWaterData;
import com.garmera.waves.api.WaterSample;
import com.garmera.waves.classify.WaterBodyClassifier;
import com.garmera.wind.WindControl;
import com.garmera.wind.WindFlowField;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Debug overlay with pages. Registered once; the F6 key cycles the page (off -> stats -> platform -> off).
 *
 *  - Page 1 "Stats": what the water classifier / bridge is doing (chunks, shore, your sample).
 *  - Page 2 "Platform": the state of each subsystem + its live timing.
 */
public final class DebugOverlay {
    private DebugOverlay() {}

    /**
     * Null until init runs, so pollToggle does nothing if it is called earlier.
     */
    private static KeyMapping toggleKey;
    /**
     * Stays within 0..2 because pollToggle takes it modulo 3; render treats 1 as the stats page
     * and any other nonzero value as the platform page.
     */
    private static int page = 0;   // 0 = off, 1 = stats, 2 = platform

    public static void init() {
        // The mapping defaults to F6 in the debug category; the returned object is kept so its
        // presses can be read in pollToggle.
        toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.plunderwaves.toggle_debug",
                InputConstants.Type.KEYSYM,
                InputConstants.KEY_F6,
                KeyMapping.Category.DEBUG
        ));
        // Adds the overlay after the other HUD elements; the tick counter passed to the callback
        // is ignored.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("plunderwaves", "debug_overlay"),
                (graphics, tickCounter) -> render(graphics)
        );
    }

    /** Advance the page once for each queued key press. */
    public static void pollToggle() {
        if (toggleKey == null) return;
        // consumeClick reports one queued press per call, so the loop applies every press since
        // the last poll; two presses starting from page 1 give (1+1)%3=2 and then (2+1)%3=0, which
        // turns the overlay off.
        while (toggleKey.consumeClick()) {
            page = (page + 1) % 3;   // cycle: off -> stats -> platform -> off
        }
    }

    /** 10px line layout, top-left, with a drop shadow. */
    private static void render(GuiGraphicsExtractor ctx) {
        // Checked first so the off state returns before any other state is fetched.
        if (page == 0) return;
        Minecraft mc = Minecraft.getInstance();
        WaterBodyClassifier c = PlunderWaves.classifier();
        // The classifier check also gates the platform page, which does not use it, so neither
        // page draws until a classifier exists; a hidden GUI suppresses the overlay too.
        if (mc == null || mc.player == null || c == null || mc.options.hideGui) return;

        String[] lines = (page == 1) ? statsLines(mc, c) : platformLines();

        // Line n (counting from 0) is drawn at y = 4 + 10n, so the ten platform lines end at y =
        // 94.
        int x = 4, y = 4;
        for (String line : lines) {
            // Opaque white in ARGB, with the shadow flag set.
            ctx.text(mc.font, line, x, y, 0xFFFFFFFF, true);
            y += 10;
        }
    }

    /** Page 1: classifier + bridge stats. */
    private static String[] statsLines(Minecraft mc, WaterBodyClassifier c) {
        // The sample is taken for the player's block column by X and Z only, with no height.
        int px = mc.player.getBlockX();
        int pz = mc.player.getBlockZ();
        // If the sample is not known, the line reports "not classified / not water" instead of a
        // class and shore distance.
        WaterSample here = PlunderWaterData.sample(px, pz);
        return new String[]{
                "WindLink water - PlunderWaterData v1.2  [F6: 1/2]",
                "shader bridge: " + (PlunderWaves.isBridgeActive() ? "ACTIVE" : "off (data API only)"),
                "loaded chunks: " + c.store().loadedCount()
                        + "   water chunks: " + c.store().waterChunkCount()
                        + "   classified columns: " + c.cache().size(),
                "you @ " + px + "," + pz + ": " + (here.known()
                        ? here.waterClass() + (here.shore() ? " shore(d=" + here.shoreDistance() + ")" : "")
                        : "not classified / not water"),
                TickTimings.waterLine(),
                TickTimings.windDustLightLine(),
        };
    }

    /** Page 2: all PlunderEngine subsystems at a glance. */
    private static String[] platformLines() {
        // May be null, in which case the config line shows "(not initialized)" instead of the
        // settings.
        PlunderWavesConfig cfg = PlunderWaves.config();
        WindControl.Preset preset = WindControl.current();
        boolean flowOn = WindFlowField.ENABLED;
        boolean flowData = WindFlowField.INSTANCE.hasData();
        String err = ConfigManager.lastError();
        // gustFloor is shown as a whole percentage, so 0.355 becomes 36%; lastError is appended to
        // the file line only when it is not null.
        return new String[]{
                "PlunderEngine platform  [F6: 2/2]",
                TickTimings.waterLine(),
                TickTimings.windDustLightLine(),
                String.format("wind: preset=%s  strength=x%.2f  gustFloor=%d%%  flash=%.2f  snow=%s",
                        preset.name().toLowerCase(), WindControl.strength(),
                        Math.round(WindControl.gustFloor() * 100f), WindControl.flash(), WindControl.isSnow()),
                "flow field: " + (flowOn ? "ENABLED" : "off") + "  data=" + (flowData ? "live" : "none"),
                String.format("grass: %s  density=%.1f  radius=%d    dust: %s  grains=%d/%d",
                        GrassConfig.enabled ? "on" : "off", GrassConfig.density, GrassConfig.radius,
                        DustSpawner.ENABLED ? "on" : "off", DustSpawner.liveGrains(), DustSpawner.MAX_GRAINS),
                String.format("light: %s  publishing=%s  baseY=%d  sections=%d  sources=%d  build=%.1fms  uploads=%d",
                        LightSystem.ENABLED ? "on" : "off", LightSystem.isPublishing(), LightSystem.currentBaseY(),
                        LightSystem.sectionsCached(), LightSystem.lastSourceCount(), LightSystem.lastBuildMs(),
                        LightSystem.uploadCount()),
                String.format("heat: %s  publishing=%s  reach=%d  chunks=%d  sources=%d  build=%.1fms  uploads=%d",
                        HeatSystem.ENABLED ? "on" : "off", HeatSystem.isPublishing(), HeatSystem.REACH,
                        HeatSystem.chunksCached(), HeatSystem.lastSourceCount(), HeatSystem.lastBuildMs(),
                        HeatSystem.uploadCount()),
                cfg == null ? "config: (not initialized)" : String.format(
                        "config: scanR=%dch  reval=%dt  scanGap=%dms  shoreBand=%d  feedShader=%s  ripples=%s",
                        cfg.scanRadiusChunks, cfg.revalidateIntervalTicks, cfg.minScanIntervalMs,
                        cfg.shoreBandBlocks, cfg.feedShader, cfg.waterRipples),
                "file: plunderlink.json  loaded=" + ConfigManager.isLoaded() + "  dirty=" + ConfigManager.isDirty()
                        + (err != null ? "  lastError=" + err : ""),
        };
    }
}
