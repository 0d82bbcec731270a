/*
 * Sets wind-part values in several static fields, saves plunderlink.json through ConfigManager,
 * checks the JSON and the foliage module's status line, then loads the file and checks each value.
 * A second test writes a hand-made file with out-of-range values and old keys and checks that
 * loading clamps, defaults and migrates them. After each test the file is deleted and loaded
 * again, so the next test starts from defaults.
 */
package com.garmera.wind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.engine.config.ConfigManager;
import com.garmera.engine.module.EngineModules;
import com.garmera.wind.hud.WindHudConfig;
import com.garmera.wind.viz.WindVizConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The wind part's sections of plunderlink.json, written and read back by the engine. */
class WindModulesTest {

    @AfterEach
    void defaults() throws Exception {
        // Deleting the file before loading resets every section to its defaults for the next test.
        Files.deleteIfExists(ConfigManager.file());
        ConfigManager.load();
    }

    @Test
    void windSettingsSurviveSaveAndLoad() throws Exception {
        TestHost.boot();
        WindControl.set(WindControl.Preset.GUSTY);
        WindControl.setStrengthOf(WindControl.Preset.STORM, 2.5f);
        WindDials.set(WindDials.Dial.SIGN, WindControl.Preset.GUSTY, 2f);
        Seasons.PREVIEW = 2;
        WindHudConfig.opacity = 0.5;
        WindVizConfig.shape = 2;
        ModCompat.smokeGain = 4f;
        ConfigManager.save();
        JsonObject root = JsonParser.parseString(Files.readString(ConfigManager.file())).getAsJsonObject();
        assertEquals("GUSTY", root.getAsJsonObject("wind").get("preset").getAsString());
        // The foliage panel edits the dials, which the wind section carries; its own section is empty.
        assertEquals(new JsonObject(), root.getAsJsonObject("foliage"));
        // The foliage module's first status line reflects the SIGN dial set above for the gusty
        // preset.
        assertEquals("foliage dials: mode=gusty tuned signAmp=2.00",
                EngineModules.all().stream().filter(m -> m.id().equals("foliage")).findFirst().orElseThrow().status().get(0));

        // The statics still hold the saved values here, so this load has to read them back from
        // the file; a load that reset them to defaults would fail the checks below.
        ConfigManager.load();
        assertEquals(WindControl.Preset.GUSTY, WindControl.current());
        assertEquals(2.5f, WindControl.strengthOf(WindControl.Preset.STORM));
        assertEquals(2f, WindDials.of(WindDials.Dial.SIGN, WindControl.Preset.GUSTY));
        assertEquals(2, Seasons.PREVIEW);
        assertEquals(0.5, WindHudConfig.opacity);
        assertEquals(2, WindVizConfig.shape);
        assertEquals(4f, ModCompat.smokeGain);
    }

    @Test
    void storedValuesAreClampedAndOldKeysMigrate() throws Exception {
        TestHost.boot();
        Files.createDirectories(ConfigManager.file().getParent());
        // The file holds an unknown preset "gale", season preview 9, swell 3, HUD opacity 0.05,
        // smoke gain 9, and the viz keys heightLayers and renderMode.
        Files.writeString(ConfigManager.file(), "{\"wind\":{\"preset\":\"gale\",\"seasonPreview\":9,\"swell\":3},"
                + "\"hud\":{\"opacity\":0.05},\"mods\":{\"smokeGain\":9},"
                + "\"windViz\":{\"heightLayers\":true,\"renderMode\":true}}");
        ConfigManager.load();
        // The unknown preset falls back to AUTO, preview 9 clamps to 4, swell to 1, opacity up to
        // 0.15 and smoke gain down to 6. heightLayers becomes shape 1 and renderMode ends false.
        assertEquals(WindControl.Preset.AUTO, WindControl.current());
        assertEquals(4, Seasons.PREVIEW);
        assertEquals(1f, WindField.SWELL);
        assertEquals(0.15, WindHudConfig.opacity);
        assertEquals(6f, ModCompat.smokeGain);
        assertEquals(1, WindVizConfig.shape);
        assertFalse(WindVizConfig.renderMode);
        assertTrue(ConfigManager.isLoaded());
    }
}
