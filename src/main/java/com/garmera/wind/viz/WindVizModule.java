/*
 * Keeps the wind visualizer's settings in the static fields of WindVizConfig and moves them to and
 * from a JsonObject. It also describes the controls to the engine: a parent for each key, three
 * families and a cost tier for each. buildScreen binds panel widgets straight to those same fields
 * through getter and setter lambdas, so a change made in the panel takes effect with no copy step.
 * The fifteen control keys appear in the families, costs and buildScreen, and every key except the
 * root "windViz" also appears in controlParents, so a new control needs an entry in each of these.
 */
package com.garmera.wind.viz;

import com.google.gson.JsonObject;
import com.garmera.engine.module.ControlFamily;
import com.garmera.engine.module.Cost;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EnginePanel;
import com.garmera.engine.module.JsonCfg;

import java.util.List;
import java.util.Map;

/** Wind Visualizer: persists its settings, describes its controls (parents, families, costs) and builds its panel in the windlink tab. */
public final class WindVizModule implements EngineModule {

    /**
     * The id string is also the key of the master toggle in buildScreen and the root parent in
     * controlParents.
     */
    @Override public String id() { return "windViz"; }
    @Override public String displayName() { return "Wind Viz"; }
    @Override public int order() { return 70; }

    /**
     * Writes each field as it stands, including renderMode and planted, which load then ignores,
     * and renderExtent, which has no panel control here.
     */
    @Override public void save(JsonObject s) {
        s.addProperty("enabled", WindVizConfig.enabled);
        s.addProperty("extent", WindVizConfig.extent);
        s.addProperty("renderMode", WindVizConfig.renderMode);
        s.addProperty("renderExtent", WindVizConfig.renderExtent);
        s.addProperty("spacing", WindVizConfig.spacing);
        s.addProperty("steps", WindVizConfig.steps);
        s.addProperty("shape", WindVizConfig.shape);
        s.addProperty("anchored", WindVizConfig.anchored);
        s.addProperty("planted", WindVizConfig.planted);
        s.addProperty("layerDensity", WindVizConfig.layerDensity);
        s.addProperty("gustFront", WindVizConfig.gustFront);
        s.addProperty("lineWidth", WindVizConfig.lineWidth);
        s.addProperty("gustPeakWidth", WindVizConfig.gustPeakWidth);
        s.addProperty("pathlines", WindVizConfig.pathlines);
        s.addProperty("curves", WindVizConfig.curves);
        s.addProperty("arrows", WindVizConfig.arrows);
        s.addProperty("throughWalls", WindVizConfig.throughWalls);
    }

    @Override public void load(JsonObject s) {
        WindVizConfig.enabled = JsonCfg.optBool(s, "enabled", false);
        // Each numeric field is read with a default and then clamped to the same range its slider
        // uses; for example, a saved extent of 200 loads as 96, and a missing one loads as 48.
        WindVizConfig.extent = JsonCfg.clampInt(JsonCfg.optInt(s, "extent", 48), 16, 96);
        WindVizConfig.renderMode = false; // render mode always loads off, whatever was saved
        // renderExtent keeps its own wider range of 96 to 1024, with a default of 256.
        WindVizConfig.renderExtent = JsonCfg.clampInt(JsonCfg.optInt(s, "renderExtent", 256), 96, 1024);
        WindVizConfig.spacing = JsonCfg.clampInt(JsonCfg.optInt(s, "spacing", 8), 3, 16);
        WindVizConfig.steps = JsonCfg.clampInt(JsonCfg.optInt(s, "steps", 16), 6, 40);
        // `shape` replaced the earlier `heightLayers` boolean; reader kept so a saved config migrates instead of losing the choice.
        int legacyShape = JsonCfg.optBool(s, "heightLayers", false) ? WindVizConfig.SHAPE_LAYERS : WindVizConfig.SHAPE_SHEET;
        // The fallback applies only when "shape" is absent. The clamp to 0..2 matches the three
        // values the cycler steps through, so a bad saved value such as 7 loads as 2.
        WindVizConfig.shape = JsonCfg.clampInt(JsonCfg.optInt(s, "shape", legacyShape), 0, 2);
        WindVizConfig.anchored = JsonCfg.optBool(s, "anchored", true);
        WindVizConfig.planted = false; // planted always loads off, whatever was saved
        // layerDensity is kept between 1 and 3 to match its slider; a saved 0 loads as 1.
        WindVizConfig.layerDensity = JsonCfg.clampInt(JsonCfg.optInt(s, "layerDensity", 1), 1, 3);
        WindVizConfig.gustFront = JsonCfg.optBool(s, "gustFront", true);
        // Float settings use the float helpers, so half steps from the 0.5 slider step, such as
        // 2.5, survive a save and reload.
        WindVizConfig.lineWidth = JsonCfg.clampFloat(JsonCfg.optFloat(s, "lineWidth", 2f), 1f, 6f);
        WindVizConfig.gustPeakWidth = JsonCfg.clampFloat(JsonCfg.optFloat(s, "gustPeakWidth", 7f), 1f, 16f);
        WindVizConfig.pathlines = JsonCfg.optBool(s, "pathlines", false);
        WindVizConfig.curves = JsonCfg.optBool(s, "curves", true);
        WindVizConfig.arrows = JsonCfg.optBool(s, "arrows", false);
        WindVizConfig.throughWalls = JsonCfg.optBool(s, "throughWalls", false);
    }

    // One status line while enabled, none otherwise.
    @Override public List<String> status() { return WindVizConfig.enabled ? List.of("windviz: on extent=" + WindVizConfig.extent + " spacing=" + WindVizConfig.spacing + " steps=" + WindVizConfig.steps) : List.of(); }

    /**
     * The panel built below is placed in the tab with this name.
     */
    @Override public String screenTab() { return "windlink"; }

    /**
     * Group siblings under one parent so the settings list stays scannable: every viz control under "windViz", and the peak width
     * under "windVizGustFront".
     */
    @Override public Map<String, String> controlParents() { return Map.ofEntries(
            Map.entry("windVizShape", "windViz"), Map.entry("windVizAnchor", "windViz"), Map.entry("windVizPlanted", "windViz"),
            Map.entry("windVizLayerDensity", "windViz"), Map.entry("windVizGustFront", "windViz"), Map.entry("windVizGustPeak", "windVizGustFront"),
            Map.entry("windVizLineWidth", "windViz"), Map.entry("windVizPathlines", "windViz"), Map.entry("windVizCurves", "windViz"), Map.entry("windVizArrows", "windViz"),
            Map.entry("windVizThroughWalls", "windViz"),
            Map.entry("windVizExtent", "windViz"), Map.entry("windVizSpacing", "windViz"), Map.entry("windVizSteps", "windViz")); }

    /**
     * Each of the fifteen control keys belongs to exactly one family, and the root toggle sits in
     * vizDisplay together with the display options.
     */
    @Override public List<ControlFamily> families() { return List.of(
            ControlFamily.of("vizDisplay", "windViz", "windVizShape", "windVizPathlines", "windVizLayerDensity", "windVizLineWidth", "windVizCurves"),
            ControlFamily.of("vizField", "windVizAnchor", "windVizPlanted", "windVizExtent", "windVizSpacing", "windVizSteps"),
            ControlFamily.of("vizExtras", "windVizGustFront", "windVizGustPeak", "windVizArrows", "windVizThroughWalls")); }

    /** Relative cost tier of each control: shape and layer density are heavy, extent, spacing, anchor and curves light, the rest free. */
    @Override public Map<String, Cost> costs() { return Map.ofEntries(
            Map.entry("windVizExtent", Cost.LIGHT), Map.entry("windVizSpacing", Cost.LIGHT), Map.entry("windViz", Cost.FREE), Map.entry("windVizShape", Cost.HEAVY), Map.entry("windVizLayerDensity", Cost.HEAVY),
            Map.entry("windVizAnchor", Cost.LIGHT), Map.entry("windVizPlanted", Cost.FREE), Map.entry("windVizGustFront", Cost.FREE), Map.entry("windVizGustPeak", Cost.FREE),
            Map.entry("windVizLineWidth", Cost.FREE), Map.entry("windVizPathlines", Cost.FREE), Map.entry("windVizCurves", Cost.LIGHT), Map.entry("windVizArrows", Cost.FREE),
            Map.entry("windVizThroughWalls", Cost.FREE), Map.entry("windVizSteps", Cost.FREE)); }

    /**
     * Every widget reads and writes WindVizConfig directly. Slider bounds repeat the clamp bounds
     * in load, so the two must change together or a loaded value could sit outside the slider's
     * range.
     */
    @Override public void buildScreen(EnginePanel p) {
        p.toggle(0, 0, "windViz", () -> WindVizConfig.enabled, v -> WindVizConfig.enabled = v);
        // The label key ends in "layers" or "volume" for those constants and in "sheet" for
        // anything else. Each press advances the shape modulo 3, so 2 wraps to 0. The last two
        // arguments pass the current index and the count of choices.
        p.cycler(0, 1, "windVizShape", () -> "plunderengine.windviz.shape." + switch (WindVizConfig.shape) { case WindVizConfig.SHAPE_LAYERS -> "layers"; case WindVizConfig.SHAPE_VOLUME -> "volume"; default -> "sheet"; },
                () -> WindVizConfig.shape = (WindVizConfig.shape + 1) % 3, () -> WindVizConfig.shape, 3);
        p.toggle(1, 0, "windVizArrows", () -> WindVizConfig.arrows, v -> WindVizConfig.arrows = v);
        p.toggle(1, 1, "windVizThroughWalls", () -> WindVizConfig.throughWalls, v -> WindVizConfig.throughWalls = v);
        // With a step of 4 from 16, the slider offers 16, 20 and so on up to 96.
        p.slider(4, "windVizExtent", 16, 96, 4, EnginePanel.Format.INT, () -> WindVizConfig.extent, v -> WindVizConfig.extent = (int) v);
        p.slider(5, "windVizSpacing", 3, 16, 1, EnginePanel.Format.INT, () -> WindVizConfig.spacing, v -> WindVizConfig.spacing = (int) v);
        // Steps moves one at a time between 6 and 40, the range load clamps to, and status reports
        // the value.
        p.slider(6, "windVizSteps", 6, 40, 1, EnginePanel.Format.INT, () -> WindVizConfig.steps, v -> WindVizConfig.steps = (int) v);
        p.toggle(3, 1, "windVizAnchor", () -> WindVizConfig.anchored, v -> WindVizConfig.anchored = v);
        p.toggle(4, 0, "windVizCurves", () -> WindVizConfig.curves, v -> WindVizConfig.curves = v);
        p.toggle(4, 1, "windVizPlanted", () -> WindVizConfig.planted, v -> WindVizConfig.planted = v);
        // The slider returns a double, so the setter casts it to int to store it in the int field.
        p.slider(10, "windVizLayerDensity", 1, 3, 1, EnginePanel.Format.INT, () -> WindVizConfig.layerDensity, v -> WindVizConfig.layerDensity = (int) v);
        p.toggle(5, 1, "windVizGustFront", () -> WindVizConfig.gustFront, v -> WindVizConfig.gustFront = v); // the peak width control sits under this toggle
        // The setter narrows the double to float, and ONE_DP shows values such as 2.5.
        p.slider(12, "windVizLineWidth", 1.0, 6.0, 0.5, EnginePanel.Format.ONE_DP, () -> WindVizConfig.lineWidth, v -> WindVizConfig.lineWidth = (float) v);
        // Range 1 to 16 matches load's clamp for gustPeakWidth; controlParents nests this control
        // under the gust front toggle.
        p.slider(13, "windVizGustPeak", 1.0, 16.0, 0.5, EnginePanel.Format.ONE_DP, () -> WindVizConfig.gustPeakWidth, v -> WindVizConfig.gustPeakWidth = (float) v);
        // Pathlines defaults to off in load and is grouped with the display family.
        p.toggle(7, 0, "windVizPathlines", () -> WindVizConfig.pathlines, v -> WindVizConfig.pathlines = v);
    }
}
