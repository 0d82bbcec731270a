/*
 * Declares the wind-compass HUD to the engine's module system, saving and loading the two
 * WindHudConfig fields as JSON and exposing them as a toggle plus an opacity slider. load passes
 * true and 1.0 as the defaults for missing keys.
 */
package com.garmera.wind.hud;

import com.google.gson.JsonObject;
import com.garmera.engine.module.Cost;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EnginePanel;
import com.garmera.engine.module.JsonCfg;

import java.util.List;
import java.util.Map;

/**
 * The wind-compass HUD's engine module declaration: settings, status and screen controls.
 */
public final class WindHudModule implements EngineModule {

    @Override
    public String id() { return "hud"; }

    @Override
    public String displayName() { return "Wind HUD"; }

    @Override
    public int order() { return 25; }

    @Override
    public void save(final JsonObject settings) {
        settings.addProperty("enabled", WindHudConfig.enabled);
        settings.addProperty("opacity", WindHudConfig.opacity);
    }

    @Override
    public void load(final JsonObject settings) {
        WindHudConfig.enabled = JsonCfg.optBool(settings, "enabled", true);
        // Clamping to the slider's own bounds means a stored 0.05 is loaded as 0.15 and a stored
        // 1.4 as 1.0.
        WindHudConfig.opacity = JsonCfg.clampDouble(
                JsonCfg.optDouble(settings, "opacity", 1.0), 0.15, 1.0);
    }

    @Override
    public List<String> status() {
        // A disabled HUD contributes no status lines at all, not an "off" line.
        if (!WindHudConfig.enabled) return List.of();
        return List.of("hud: on " + WindHudRenderer.statusDetail());
    }

    @Override
    public String screenTab() { return "windlink"; }

    @Override
    public Map<String, Cost> costs() {
        return Map.of("windHud", Cost.FREE, "windHudOpacity", Cost.FREE);
    }

    @Override
    public Map<String, String> controlParents() {
        return Map.of("windHudOpacity", "windHud");
    }

    @Override
    public void buildScreen(final EnginePanel panel) {
        panel.toggle(0, 0, "windHud",
                () -> WindHudConfig.enabled, v -> WindHudConfig.enabled = v);
        // The step of 0.05 starting at 0.15 gives positions 0.15, 0.20 and so on up to 1.0; the
        // value is shown as a percentage.
        panel.slider(1, "windHudOpacity", 0.15, 1.0, 0.05,
                EnginePanel.Format.PERCENT,
                () -> WindHudConfig.opacity, v -> WindHudConfig.opacity = v);
    }
}
