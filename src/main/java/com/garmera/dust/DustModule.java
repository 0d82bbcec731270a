/*
 * Binds the static tuning fields of DustSpawner to two views: a JSON object written and read by
 * save and load, and the config screen built by buildScreen. save and load use short property
 * names such as "maxGrains", while the screen metadata (parents, families, costs and the controls)
 * shares the dust-prefixed KEY_ constants, so the two naming sets are independent. Nothing is
 * cached here: every getter and setter reads or writes the DustSpawner fields directly, so load,
 * the sliders and status all see the same live values.
 */
package com.garmera.dust;

import com.google.gson.JsonObject;
import com.garmera.engine.module.ControlFamily;
import com.garmera.engine.module.Cost;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EnginePanel;
import com.garmera.engine.module.JsonCfg;

import java.util.List;
import java.util.Map;

/** The dust spawner's config surface: saves and loads its live knobs and
 *  builds their screen controls. The toggle and amount sliders cost LIGHT,
 *  the five lift thresholds are FREE. */
public final class DustModule implements EngineModule {

    @Override
    public String id() {
        return "dust";
    }

    @Override
    public String displayName() {
        return "Dust";
    }

    @Override
    public int order() {
        return 40;
    }

    /**
     * These control keys appear in controlParents, families, costs and buildScreen; a key must
     * stay identical in all four places for those maps to describe the same control.
     */
    private static final String KEY_ENABLED = "dustEnabled";
    private static final String KEY_MAX_GRAINS = "dustMaxGrains";
    private static final String KEY_SPAWN_PER_TICK = "dustSpawnPerTick";
    private static final String KEY_SPAWN_RADIUS = "dustSpawnRadius";
    private static final String KEY_DUST_MIN = "dustDustMin";
    private static final String KEY_WIND_MIN = "dustWindMin";
    private static final String KEY_WIND_FULL = "dustWindFull";
    private static final String KEY_LOFT_FRACTION = "dustLoftFraction";
    private static final String KEY_LOFT_HEIGHT = "dustLoftHeight";

    @Override
    public void save(JsonObject s) {
        // Writes the current live values, so whatever a slider last set is what gets persisted.
        s.addProperty("enabled", DustSpawner.ENABLED);
        s.addProperty("maxGrains", DustSpawner.MAX_GRAINS);
        s.addProperty("spawnPerTick", DustSpawner.SPAWN_PER_TICK);
        s.addProperty("spawnRadius", DustSpawner.SPAWN_RADIUS);
        s.addProperty("dustMin", DustSpawner.DUST_MIN);
        s.addProperty("windMin", DustSpawner.WIND_MIN);
        s.addProperty("windFull", DustSpawner.WIND_FULL);
        s.addProperty("loftFraction", DustSpawner.LOFT_FRACTION);
        s.addProperty("loftHeight", DustSpawner.LOFT_HEIGHT);
    }

    @Override
    public void load(JsonObject s) {
        // Each read value is clamped before it is stored: for example a saved maxGrains of 1500
        // becomes 1000 and a spawnRadius of 2 becomes 4.0; the boolean toggle has no clamp.
        DustSpawner.ENABLED = JsonCfg.optBool(s, "enabled", true);
        DustSpawner.MAX_GRAINS = JsonCfg.clampInt(JsonCfg.optInt(s, "maxGrains", 400), 0, 1000);
        DustSpawner.SPAWN_PER_TICK = JsonCfg.clampFloat(JsonCfg.optFloat(s, "spawnPerTick", 5.0f), 0.0f, 16.0f);
        DustSpawner.SPAWN_RADIUS = JsonCfg.clampFloat(JsonCfg.optFloat(s, "spawnRadius", 24.0f), 4.0f, 64.0f);
        DustSpawner.DUST_MIN = JsonCfg.clampFloat(JsonCfg.optFloat(s, "dustMin", 0.5f), 0.0f, 1.0f);
        DustSpawner.WIND_MIN = JsonCfg.clampFloat(JsonCfg.optFloat(s, "windMin", 0.45f), 0.0f, 4.0f);
        DustSpawner.WIND_FULL = JsonCfg.clampFloat(JsonCfg.optFloat(s, "windFull", 1.3f), 0.1f, 6.0f);
        DustSpawner.LOFT_FRACTION = JsonCfg.clampFloat(JsonCfg.optFloat(s, "loftFraction", 0.6f), 0.0f, 1.0f);
        DustSpawner.LOFT_HEIGHT = JsonCfg.clampFloat(JsonCfg.optFloat(s, "loftHeight", 16.0f), 1.0f, 48.0f);
    }

    @Override
    public List<String> status() {
        // Produces a single line such as "dust: on grains=12/400", pairing the live grain count
        // with the current cap.
        return List.of("dust: " + (DustSpawner.ENABLED ? "on" : "off")
                + " grains=" + DustSpawner.liveGrains() + "/" + DustSpawner.MAX_GRAINS);
    }

    @Override
    public String screenTab() {
        return "windlink";
    }

    @Override
    public Map<String, String> controlParents() {
        // Everything nests under the master toggle.
        return Map.of(
                KEY_MAX_GRAINS, KEY_ENABLED,
                KEY_SPAWN_PER_TICK, KEY_ENABLED,
                KEY_SPAWN_RADIUS, KEY_ENABLED,
                KEY_DUST_MIN, KEY_ENABLED,
                KEY_WIND_MIN, KEY_ENABLED,
                KEY_WIND_FULL, KEY_ENABLED,
                KEY_LOFT_FRACTION, KEY_ENABLED,
                KEY_LOFT_HEIGHT, KEY_ENABLED);
    }

    @Override
    public List<ControlFamily> families() {
        // The toggle is grouped with the count, rate and radius controls in dustAmount, while
        // dustLift holds only the five threshold and loft knobs.
        return List.of(
                ControlFamily.of("dustLift",
                        KEY_DUST_MIN, KEY_WIND_MIN, KEY_WIND_FULL, KEY_LOFT_FRACTION, KEY_LOFT_HEIGHT),
                ControlFamily.of("dustAmount",
                        KEY_ENABLED, KEY_MAX_GRAINS, KEY_SPAWN_PER_TICK, KEY_SPAWN_RADIUS));
    }

    @Override
    public Map<String, Cost> costs() {
        // All nine control keys get a cost, matching the split in families: the dustAmount group
        // is LIGHT and the dustLift group is FREE.
        return Map.of(
                KEY_ENABLED, Cost.LIGHT,
                KEY_MAX_GRAINS, Cost.LIGHT,
                KEY_SPAWN_PER_TICK, Cost.LIGHT,
                KEY_SPAWN_RADIUS, Cost.LIGHT,
                KEY_DUST_MIN, Cost.FREE,
                KEY_WIND_MIN, Cost.FREE,
                KEY_WIND_FULL, Cost.FREE,
                KEY_LOFT_FRACTION, Cost.FREE,
                KEY_LOFT_HEIGHT, Cost.FREE);
    }

    @Override
    public void buildScreen(EnginePanel p) {
        // Row 0 holds the toggle; rows 1 to 8 follow in the same order as the KEY_ constants.
        p.toggle(0, 0, KEY_ENABLED, () -> DustSpawner.ENABLED, v -> DustSpawner.ENABLED = v);

        // The setter narrows the slider's double with an int cast, which truncates, so 127.9 would
        // become 127.
        p.slider(1, KEY_MAX_GRAINS, 0, 400, 10, EnginePanel.Format.INT,
                () -> DustSpawner.MAX_GRAINS, v -> DustSpawner.MAX_GRAINS = (int) v);
        // This and the remaining setters narrow the double with a float cast before writing the
        // DustSpawner field.
        p.slider(2, KEY_SPAWN_PER_TICK, 0, 8, 0.5, EnginePanel.Format.ONE_DP,
                () -> DustSpawner.SPAWN_PER_TICK, v -> DustSpawner.SPAWN_PER_TICK = (float) v);
        p.slider(3, KEY_SPAWN_RADIUS, 8, 48, 2, EnginePanel.Format.INT,
                () -> DustSpawner.SPAWN_RADIUS, v -> DustSpawner.SPAWN_RADIUS = (float) v);

        p.slider(4, KEY_DUST_MIN, 0, 1, 0.05, EnginePanel.Format.PERCENT,
                () -> DustSpawner.DUST_MIN, v -> DustSpawner.DUST_MIN = (float) v);
        p.slider(5, KEY_WIND_MIN, 0, 2, 0.05, EnginePanel.Format.TWO_DP,
                () -> DustSpawner.WIND_MIN, v -> DustSpawner.WIND_MIN = (float) v);
        p.slider(6, KEY_WIND_FULL, 0.1, 3, 0.05, EnginePanel.Format.TWO_DP,
                () -> DustSpawner.WIND_FULL, v -> DustSpawner.WIND_FULL = (float) v);
        p.slider(7, KEY_LOFT_FRACTION, 0, 1, 0.05, EnginePanel.Format.PERCENT,
                () -> DustSpawner.LOFT_FRACTION, v -> DustSpawner.LOFT_FRACTION = (float) v);
        p.slider(8, KEY_LOFT_HEIGHT, 1, 32, 1, EnginePanel.Format.INT,
                () -> DustSpawner.LOFT_HEIGHT, v -> DustSpawner.LOFT_HEIGHT = (float) v);
    }
}
