/*
 * Exposes the water settings to the engine's module system. save and load copy the shared
 * PlunderWavesConfig fields to and from JSON, buildScreen binds sliders and a toggle straight to
 * those same fields, and status reports bridge state, classifier counts and the sample under the
 * player. Each of these reads the live config through PlunderWaves.config() and returns early if
 * it is null. Both paths that change feedShader, load and the toggle, finish with
 * refreshBridgeFlags so the cached bridge flag follows the new value.
 */
package com.garmera.waves;

import com.google.gson.JsonObject;
import com.garmera.engine.module.ControlFamily;
import com.garmera.engine.module.Cost;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EnginePanel;
import com.garmera.engine.module.JsonCfg;
import com.garmera.waves.api.PlunderWaterData;
import com.garmera.waves.api.WaterSample;
import com.garmera.waves.classify.WaterBodyClassifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

public final class WavesModule implements EngineModule {

    @Override public String id()          { return "waves"; }
    @Override public String displayName() { return "Water"; }
    @Override public int    order()       { return 90; }

    @Override
    public void save(JsonObject s) {
        PlunderWavesConfig live = PlunderWaves.config();
        // PlunderWaves holds the config in a static final field created at class load, so this
        // guard only matters if that accessor ever returns null.
        if (live == null) return;
        // Each key written here is the same one load reads back for that field.
        s.addProperty("scanRadiusChunks", live.scanRadiusChunks);
        s.addProperty("minScanIntervalMs", live.minScanIntervalMs);
        s.addProperty("revalidateIntervalTicks", live.revalidateIntervalTicks);
        s.addProperty("seaLevel", live.seaLevel);
        s.addProperty("surfaceScanAbove", live.surfaceScanAbove);
        s.addProperty("surfaceScanBelow", live.surfaceScanBelow);
        s.addProperty("depthProbe", live.depthProbe);
        s.addProperty("areaPuddle", live.areaPuddle);
        s.addProperty("areaPond", live.areaPond);
        s.addProperty("riverElongation", live.riverElongation);
        s.addProperty("oceanBiomeFraction", live.oceanBiomeFraction);
        s.addProperty("riverBiomeFraction", live.riverBiomeFraction);
        s.addProperty("deepOceanDepth", live.deepOceanDepth);
        s.addProperty("shoreBandBlocks", live.shoreBandBlocks);
        s.addProperty("feedShader", live.feedShader);
    }

    @Override
    public void load(JsonObject s) {
        PlunderWavesConfig live = PlunderWaves.config();
        if (live == null) return;
        // Each field falls back to the same default as its PlunderWavesConfig initialiser, so a
        // missing key and a fresh config agree. The bounds passed alongside set the range the
        // setting is kept in, here 2 to 16 chunks.
        live.scanRadiusChunks = JsonCfg.clampInt(JsonCfg.optInt(s, "scanRadiusChunks", 8), 2, 16);
        live.minScanIntervalMs = JsonCfg.clampLong(JsonCfg.optLong(s, "minScanIntervalMs", 400L), 50, 5000);
        live.revalidateIntervalTicks = JsonCfg.clampInt(JsonCfg.optInt(s, "revalidateIntervalTicks", 40), 5, 600);
        live.seaLevel = JsonCfg.clampInt(JsonCfg.optInt(s, "seaLevel", 63), -64, 256);
        live.surfaceScanAbove = JsonCfg.clampInt(JsonCfg.optInt(s, "surfaceScanAbove", 6), 0, 32);
        live.surfaceScanBelow = JsonCfg.clampInt(JsonCfg.optInt(s, "surfaceScanBelow", 4), 0, 32);
        live.depthProbe = JsonCfg.clampInt(JsonCfg.optInt(s, "depthProbe", 40), 4, 128);
        live.areaPuddle = JsonCfg.clampInt(JsonCfg.optInt(s, "areaPuddle", 8), 1, 256);
        live.areaPond = JsonCfg.clampInt(JsonCfg.optInt(s, "areaPond", 64), 2, 1024);
        live.riverElongation = JsonCfg.clampDouble(JsonCfg.optDouble(s, "riverElongation", 6.0), 1.0, 32.0);
        live.oceanBiomeFraction = JsonCfg.clampDouble(JsonCfg.optDouble(s, "oceanBiomeFraction", 0.5), 0, 1);
        live.riverBiomeFraction = JsonCfg.clampDouble(JsonCfg.optDouble(s, "riverBiomeFraction", 0.5), 0, 1);
        live.deepOceanDepth = JsonCfg.clampInt(JsonCfg.optInt(s, "deepOceanDepth", 20), 1, 128);
        // The shore band is held to 1 to 7 blocks, the same range its slider offers.
        live.shoreBandBlocks = JsonCfg.clampInt(JsonCfg.optInt(s, "shoreBandBlocks", 5), 1, 7);
        live.feedShader = JsonCfg.optBool(s, "feedShader", true);
        // Runs after every field is set so bridgeActive reflects the loaded feedShader. If the
        // bridge was active and is now off, PlunderWaves publishes a neutral shore texture.
        PlunderWaves.refreshBridgeFlags();
    }

    @Override
    public List<String> status() {
        List<String> lines = new ArrayList<>();
        lines.add("bridge: " + (PlunderWaves.isBridgeActive() ? "ACTIVE (Tier-2 water tagging + texture feeds)" : "off (data API only)")
                + "  convention: PlunderWaterData v1.2");
        // Before client initialisation the classifier is still null, and the classifier line is
        // left out.
        WaterBodyClassifier c = PlunderWaves.classifier();
        if (c != null) {
            lines.add("classifier: " + c.store().loadedCount() + " chunks loaded, "
                    + c.store().waterChunkCount() + " water chunks, "
                    + c.cache().size() + " columns classified");
        }
        Minecraft mc = Minecraft.getInstance();
        // A position line needs a player; with no player loaded the list ends after the bridge and
        // classifier lines.
        if (mc != null && mc.player != null) {
            int px = mc.player.getBlockX(), pz = mc.player.getBlockZ();
            WaterSample here = PlunderWaterData.sample(px, pz);
            // Shore distance is appended only when the sample is flagged as shore. An unknown
            // sample prints the fallback text instead of a class.
            lines.add("you @ " + px + "," + pz + ": "
                    + (here.known()
                    ? here.waterClass() + (here.shore() ? " shore(d=" + here.shoreDistance() + ")" : "")
                    : "not classified / not water"));
        }
        return lines;
    }

    @Override public String screenTab() { return "windlink"; }

    @Override
    public Set<String> needsShader() {
        // feedShader is the one setting whose effect also depends on Iris being loaded, as
        // refreshBridgeFlags requires both.
        return Set.of("feedShader");
    }

    @Override
    public List<ControlFamily> families() {
        // The three families cover the same fifteen keys that save, load and costs use, with each
        // key in exactly one family.
        return List.of(
                ControlFamily.of("wavesFind", "seaLevel", "surfaceScanAbove", "surfaceScanBelow"),
                ControlFamily.of("wavesKinds", "areaPuddle", "areaPond", "riverElongation",
                        "oceanBiomeFraction", "riverBiomeFraction", "deepOceanDepth", "shoreBandBlocks"),
                ControlFamily.of("wavesWork", "feedShader", "scanRadiusChunks",
                        "revalidateIntervalTicks", "minScanIntervalMs", "depthProbe"));
    }

    @Override
    public Map<String, Cost> costs() {
        // Only the four scan-effort settings (radius, revalidate period, scan interval, depth
        // probe) are marked LIGHT; every other setting is FREE.
        return Map.ofEntries(
                Map.entry("scanRadiusChunks", Cost.LIGHT),
                Map.entry("revalidateIntervalTicks", Cost.LIGHT),
                Map.entry("minScanIntervalMs", Cost.LIGHT),
                Map.entry("depthProbe", Cost.LIGHT),
                Map.entry("shoreBandBlocks", Cost.FREE),
                Map.entry("seaLevel", Cost.FREE),
                Map.entry("surfaceScanAbove", Cost.FREE),
                Map.entry("surfaceScanBelow", Cost.FREE),
                Map.entry("areaPuddle", Cost.FREE),
                Map.entry("areaPond", Cost.FREE),
                Map.entry("riverElongation", Cost.FREE),
                Map.entry("oceanBiomeFraction", Cost.FREE),
                Map.entry("riverBiomeFraction", Cost.FREE),
                Map.entry("deepOceanDepth", Cost.FREE),
                Map.entry("feedShader", Cost.FREE));
    }

    @Override
    public void buildScreen(EnginePanel p) {
        PlunderWavesConfig c = PlunderWaves.config();
        if (c == null) return;
        // pane: scanning and water-body classification
        p.slider(0, "scanRadiusChunks", 2, 16, 1, EnginePanel.Format.INT, () -> c.scanRadiusChunks, v -> c.scanRadiusChunks = (int) v);
        p.slider(1, "revalidateIntervalTicks", 5, 200, 5, EnginePanel.Format.INT, () -> c.revalidateIntervalTicks, v -> c.revalidateIntervalTicks = (int) v);
        // minScanIntervalMs is a long, hence the long cast; the slider moves in 50 ms steps from
        // 50 to 2000.
        p.slider(2, "minScanIntervalMs", 50, 2000, 50, EnginePanel.Format.INT, () -> c.minScanIntervalMs, v -> c.minScanIntervalMs = (long) v);
        p.slider(3, "shoreBandBlocks", 1, 7, 1, EnginePanel.Format.INT, () -> c.shoreBandBlocks, v -> c.shoreBandBlocks = (int) v);
        p.slider(4, "seaLevel", 0, 128, 1, EnginePanel.Format.INT, () -> c.seaLevel, v -> c.seaLevel = (int) v);
        p.slider(5, "surfaceScanAbove", 0, 16, 1, EnginePanel.Format.INT, () -> c.surfaceScanAbove, v -> c.surfaceScanAbove = (int) v);
        p.slider(6, "surfaceScanBelow", 0, 16, 1, EnginePanel.Format.INT, () -> c.surfaceScanBelow, v -> c.surfaceScanBelow = (int) v);
        p.slider(7, "depthProbe", 4, 64, 2, EnginePanel.Format.INT, () -> c.depthProbe, v -> c.depthProbe = (int) v);
        p.slider(8, "areaPuddle", 1, 64, 1, EnginePanel.Format.INT, () -> c.areaPuddle, v -> c.areaPuddle = (int) v);
        p.slider(9, "areaPond", 8, 256, 8, EnginePanel.Format.INT, () -> c.areaPond, v -> c.areaPond = (int) v);
        // The double settings are stored without a cast. The two biome fractions run from 0 to 1
        // in 0.05 steps and are shown as percentages.
        p.slider(10, "riverElongation", 1, 16, 0.5, EnginePanel.Format.ONE_DP, () -> c.riverElongation, v -> c.riverElongation = v);
        p.slider(11, "oceanBiomeFraction", 0, 1, 0.05, EnginePanel.Format.PERCENT, () -> c.oceanBiomeFraction, v -> c.oceanBiomeFraction = v);
        p.slider(12, "riverBiomeFraction", 0, 1, 0.05, EnginePanel.Format.PERCENT, () -> c.riverBiomeFraction, v -> c.riverBiomeFraction = v);
        p.slider(13, "deepOceanDepth", 4, 64, 2, EnginePanel.Format.INT, () -> c.deepOceanDepth, v -> c.deepOceanDepth = (int) v);
        // pane: hand the data to the pack
        p.toggle(7, 0, "feedShader", () -> c.feedShader, v -> {
            // Unlike the sliders, this setter must refresh the bridge flag, because bridgeActive
            // is cached and would otherwise keep its old value. Switching it off while the bridge
            // is active makes PlunderWaves publish a neutral shore texture.
            c.feedShader = v;
            PlunderWaves.refreshBridgeFlags();
        });
    }
}
