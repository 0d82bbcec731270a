/*
 * Saves, restores and shows the heat system's settings, which are static fields on HeatSystem.
 * save writes the knobs to JSON; load reads each back with a default and clamps it into range;
 * buildScreen binds a toggle and sliders that write straight into the same fields. status reports
 * HeatSystem's diagnostics as a single line.
 */
package com.garmera.heat;

import com.google.gson.JsonObject;
import com.garmera.engine.module.Cost;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EnginePanel;
import com.garmera.engine.module.JsonCfg;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Engine module for the world-space heat system (the panel controls).
 */
public final class HeatModule implements EngineModule {

    @Override public String id() { return "heat"; }

    @Override public String displayName() { return "Heat"; }

    @Override public String screenTab() { return "windlink"; }

    @Override public int order() { return 60; }

    @Override
    public void save(JsonObject s) {
        s.addProperty("enabled", HeatSystem.ENABLED);
        s.addProperty("captureChunksPerTick", HeatSystem.CAPTURE_BUDGET);
        s.addProperty("reach", HeatSystem.REACH);
        s.addProperty("intensityScale", HeatSystem.INTENSITY_SCALE);
        s.addProperty("maxSources", HeatSystem.MAX_SOURCES);
    }

    @Override
    public void load(JsonObject s) {
        HeatSystem.ENABLED = JsonCfg.optBool(s, "enabled", true);
        // The capture-budget, intensity-scale and max-sources clamps use the same bounds as their
        // sliders, so a loaded value always lies within its slider's range.
        HeatSystem.CAPTURE_BUDGET = JsonCfg.clampInt(JsonCfg.optInt(s, "captureChunksPerTick", 4), 1, 32);
        // Reach has no slider in buildScreen, so it can only be changed through the saved JSON.
        HeatSystem.REACH = JsonCfg.clampInt(JsonCfg.optInt(s, "reach", 10), 4, 16);
        HeatSystem.INTENSITY_SCALE =
            JsonCfg.clampFloat(JsonCfg.optFloat(s, "intensityScale", 1.0f), 0.25f, 2.0f);
        HeatSystem.MAX_SOURCES = JsonCfg.clampInt(JsonCfg.optInt(s, "maxSources", 4096), 16, 16384);
    }

    @Override
    public List<String> status() {
        // Locale.ROOT keeps the decimal point a dot whatever the user's locale, e.g. 3.25 ms shows
        // as "build=3.3ms".
        return List.of("heat: " + (HeatSystem.ENABLED ? "on" : "off")
            + " publishing=" + HeatSystem.isPublishing()
            + " reach=" + HeatSystem.REACH
            + " chunks=" + HeatSystem.chunksCached()
            + " sources=" + HeatSystem.lastSourceCount()
            + " build=" + String.format(Locale.ROOT, "%.1f", HeatSystem.lastBuildMs()) + "ms"
            + " uploads=" + HeatSystem.uploadCount());
    }

    @Override
    public Map<String, String> controlParents() {
        // Each key is a dependent control and each value is its parent; all three hang off the
        // master switch.
        return Map.of(
            "heatIntensityScale", "heatEnabled",
            "heatCaptureBudget", "heatEnabled",
            "heatMaxSources", "heatEnabled");
    }

    /** The master switch gates the {@code mcw_heat} shader sampler. */
    @Override
    public Set<String> needsShader() {
        return Set.of("heatEnabled");
    }

    @Override
    public Map<String, Cost> costs() {
        // Only the intensity scale is FREE; the other three are LIGHT.
        return Map.of(
            "heatEnabled", Cost.LIGHT,
            "heatCaptureBudget", Cost.LIGHT,
            "heatMaxSources", Cost.LIGHT,
            "heatIntensityScale", Cost.FREE);
    }

    @Override
    public void buildScreen(EnginePanel p) {
        p.toggle(0, 0, "heatEnabled", () -> HeatSystem.ENABLED, v -> HeatSystem.ENABLED = v);
        // The bounds 0.25 to 2.0 match the load clamp; the double from the slider is narrowed to
        // float on write.
        p.slider(3, "heatIntensityScale", 0.25, 2.0, 0.05, EnginePanel.Format.TWO_DP,
            () -> HeatSystem.INTENSITY_SCALE,
            v -> HeatSystem.INTENSITY_SCALE = (float) v);
        // Chunks captured per tick.
        p.slider(4, "heatCaptureBudget", 1.0, 32.0, 1.0, EnginePanel.Format.INT,
            () -> HeatSystem.CAPTURE_BUDGET,
            v -> HeatSystem.CAPTURE_BUDGET = (int) v);
        // Per-build cap on stamped source columns.
        p.slider(5, "heatMaxSources", 16.0, 16384.0, 16.0, EnginePanel.Format.INT, () -> HeatSystem.MAX_SOURCES,
            v -> HeatSystem.MAX_SOURCES = (int) v);
    }
}
