/*
 * Exposes the BetterSmoke settings held in ModCompat's static fields as an engine module: save and
 * load copy them to and from JSON, status reports which integrations are detected, costs lists
 * each setting, and buildScreen binds controls with getter and setter lambdas. Every path reads or
 * writes those shared statics directly, so a screen edit is live at once and is persisted only on
 * the next save. Keys in save, load, costs and the screen must stay identical for a setting to
 * round-trip.
 */
package com.garmera.wind;

import com.google.gson.JsonObject;
import com.garmera.engine.module.Cost;
import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EnginePanel;
import com.garmera.engine.module.JsonCfg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Mod-compat engine module: integration status for Iris/Sodium/BetterSmoke/DH/Voxy
 *  and the BetterSmoke settings, shown in the "windlink" screen tab. */
public final class ModsModule implements EngineModule {

    @Override public String id() { return "mods"; }
    @Override public String displayName() { return "Mods"; }
    @Override public int order() { return 80; }
    @Override public String screenTab() { return "windlink"; }

    // ---- Persistence ----
    @Override public void save(JsonObject s) {
        s.addProperty("betterSmokeOwnsCampfire", ModCompat.betterSmokeOwnsCampfire);
        s.addProperty("betterSmokeShareWind", ModCompat.betterSmokeShareWind);
        s.addProperty("smokeBase", ModCompat.smokeBase);
        s.addProperty("smokeGain", ModCompat.smokeGain);
        s.addProperty("smokePresetPower", ModCompat.smokePresetPower);
    }
    @Override public void load(JsonObject s) {
        // Missing keys fall back to the same defaults as ModCompat's initializers, so an empty
        // object restores stock behaviour.
        ModCompat.betterSmokeOwnsCampfire = JsonCfg.optBool(s, "betterSmokeOwnsCampfire", true);
        ModCompat.betterSmokeShareWind = JsonCfg.optBool(s, "betterSmokeShareWind", true);
        // Loaded floats are clamped to the slider ranges below, so a stored smokeGain of 9 loads
        // as 6 and a negative smokeBase as 0.
        ModCompat.smokeBase = JsonCfg.clampFloat(JsonCfg.optFloat(s, "smokeBase", 0.85f), 0f, 3f);
        ModCompat.smokeGain = JsonCfg.clampFloat(JsonCfg.optFloat(s, "smokeGain", 2.6f), 0f, 6f);
        ModCompat.smokePresetPower = JsonCfg.clampFloat(JsonCfg.optFloat(s, "smokePresetPower", 0.5f), 0f, 1f);
    }

    // ---- Status ----
    @Override public List<String> status() {
        List<String> out = new ArrayList<>();
        // The detection line is always emitted, whether or not any integration is loaded.
        out.add("mods: iris=" + yn(ModCompat.iris()) + " sodium=" + yn(ModCompat.sodium())
            + " bettersmoke=" + yn(ModCompat.betterSmoke())
            + " dh=" + yn(ModCompat.distantHorizons()) + " voxy=" + yn(ModCompat.voxy()));
        if (ModCompat.betterSmoke()) {
            // The drive detail appears only when BetterSmoke is loaded; with defaults it reads
            // "0.85+2.6xspeed ^0.5".
            out.add("  bettersmoke: campfire owner=" + (ModCompat.betterSmokeOwnsCampfire ? "BetterSmoke" : "WindLink")
                + ", wind shared=" + yn(ModCompat.betterSmokeShareWind)
                + ", drive=" + ModCompat.smokeBase + "+" + ModCompat.smokeGain + "xspeed ^" + ModCompat.smokePresetPower);
        }
        return out;
    }
    private static String yn(boolean b) { return b ? "yes" : "no"; }

    // ---- Search ----
    @Override public Map<String, Cost> costs() {
        // Ten arguments form five key/value pairs; Map.of rejects a duplicated key.
        return Map.of(
            "betterSmokeShareWind", Cost.FREE, "betterSmokeOwnsCampfire", Cost.FREE,
            "smokeBase", Cost.FREE, "smokeGain", Cost.FREE, "smokePresetPower", Cost.FREE);
    }

    // ---- Screen ----
    @Override public void buildScreen(EnginePanel p) {
        p.toggle(0, 0, "betterSmokeShareWind",
            () -> ModCompat.betterSmokeShareWind, v -> ModCompat.betterSmokeShareWind = v);
        p.toggle(0, 1, "betterSmokeOwnsCampfire",
            () -> ModCompat.betterSmokeOwnsCampfire, v -> ModCompat.betterSmokeOwnsCampfire = v);

        // The slider bounds match the clamps in load; the double value is narrowed to float when
        // stored.
        p.slider(2, "smokeBase", 0.0, 3.0, 0.05, EnginePanel.Format.TWO_DP,
            () -> ModCompat.smokeBase, v -> ModCompat.smokeBase = (float) v);
        p.slider(3, "smokeGain", 0.0, 6.0, 0.1, EnginePanel.Format.ONE_DP,
            () -> ModCompat.smokeGain, v -> ModCompat.smokeGain = (float) v);
        p.slider(4, "smokePresetPower", 0.0, 1.0, 0.05, EnginePanel.Format.TWO_DP,
            () -> ModCompat.smokePresetPower, v -> ModCompat.smokePresetPower = (float) v);
    }
}
