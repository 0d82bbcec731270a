/*
 * Connects the light settings, which live in static fields of LightSystem, to the engine's module
 * framework. It writes them to a JSON object and reads them back, reports a one-line status, and
 * binds screen controls that read and write the same fields directly, so every change takes effect
 * on the next client tick.
 */
package com.garmera.light;

import com.google.gson.JsonObject;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EnginePanel;
import com.garmera.engine.module.JsonCfg;

import java.util.List;
import java.util.Locale;

public final class LightModule implements EngineModule {
    @Override public String id() { return "light"; }
    @Override public String displayName() { return "Light"; }

    @Override
    public void save(JsonObject o) {
        o.addProperty("enabled", LightSystem.ENABLED);
        o.addProperty("captureSectionsPerTick", LightSystem.CAPTURE_BUDGET);
        o.addProperty("maxSources", LightSystem.MAX_SOURCES);
    }

    @Override
    public void load(JsonObject o) {
        // A missing key falls back to its default, and both numbers are clamped to the ranges the
        // screen sliders allow. For example, 5000 sources becomes 2048, while 1000 stays 1000.
        LightSystem.ENABLED = JsonCfg.optBool(o, "enabled", false);
        LightSystem.CAPTURE_BUDGET = JsonCfg.clampInt(JsonCfg.optInt(o, "captureSectionsPerTick", 16), 4, 64);
        LightSystem.MAX_SOURCES = JsonCfg.clampInt(JsonCfg.optInt(o, "maxSources", 512), 16, 2048);
    }

    @Override
    public List<String> status() {
        // The build time uses the root locale, so the decimal separator is always a dot; 3.14159
        // prints as 3.1ms.
        return List.of("light: " + (LightSystem.ENABLED ? "on" : "off")
                + " publishing=" + LightSystem.isPublishing()
                + " baseY=" + LightSystem.currentBaseY()
                + " sections=" + LightSystem.sectionsCached()
                + " sources=" + LightSystem.lastSourceCount()
                + " build=" + String.format(Locale.ROOT, "%.1f", LightSystem.lastBuildMs()) + "ms"
                + " uploads=" + LightSystem.uploadCount());
    }

    @Override public String screenTab() { return "glowlink"; }

    @Override
    public void buildScreen(EnginePanel p) {
        p.toggle(0, 0, "lightEnabled",
                () -> LightSystem.ENABLED, v -> LightSystem.ENABLED = v);
        p.slider(2, "lightCaptureBudget", 4, 64, 4, EnginePanel.Format.INT,
                () -> LightSystem.CAPTURE_BUDGET, v -> LightSystem.CAPTURE_BUDGET = (int) v);
        p.slider(3, "lightMaxSources", 16, 2048, 16, EnginePanel.Format.INT,
                () -> LightSystem.MAX_SOURCES, v -> LightSystem.MAX_SOURCES = (int) v);
    }
}
