/*
 * Checks that the shared config manager writes the water module's settings to disk and reads them
 * back. Out-of-range or wrongly typed stored values must be replaced, and a malformed file must
 * leave defaults and report an error. Each test deletes the file and reloads afterwards, so the
 * next one starts from defaults.
 */
package com.garmera.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.engine.config.ConfigManager;
import com.garmera.waves.PlunderWaves;
import com.garmera.waves.PlunderWavesConfig;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** plunderlink.json as the engine loads and writes it, with the water module's section. */
class ConfigManagerTest {

    @AfterEach
    void defaults() throws Exception {
        Files.deleteIfExists(ConfigManager.file());
        ConfigManager.load();
    }

    @Test
    void waterSettingsSurviveSaveAndLoad() throws Exception {
        TestHost.boot();
        PlunderWavesConfig cfg = PlunderWaves.config();
        cfg.scanRadiusChunks = 12;
        cfg.riverElongation = 4.5;
        ConfigManager.markDirty();
        // A single tick flushes the dirty state; the next assertion checks that the flag was
        // cleared by the write.
        Main.tick(1);
        assertFalse(ConfigManager.isDirty());
        assertEquals(12, JsonParser.parseString(Files.readString(ConfigManager.file()))
                .getAsJsonObject().getAsJsonObject("waves").get("scanRadiusChunks").getAsInt());
        // These values differ from the saved ones, so the load below has to overwrite them from
        // the file.
        cfg.scanRadiusChunks = 3;
        cfg.riverElongation = 1;
        ConfigManager.load();
        assertEquals(12, cfg.scanRadiusChunks);
        assertEquals(4.5, cfg.riverElongation);
        assertNull(ConfigManager.lastError());
    }

    @Test
    void storedValuesAreClampedAndWrongTypesFallBack() throws Exception {
        TestHost.boot();
        Files.createDirectories(ConfigManager.file().getParent());
        // Each stored value is wrong in its own way: 40 must come back as 16, "high" must leave
        // 63, and 0 must come back as 2.
        Files.writeString(ConfigManager.file(),
                "{\"waves\":{\"scanRadiusChunks\":40,\"seaLevel\":\"high\",\"feedShader\":1,\"areaPond\":0}}");
        ConfigManager.load();
        PlunderWavesConfig cfg = PlunderWaves.config();
        assertEquals(16, cfg.scanRadiusChunks);
        assertEquals(63, cfg.seaLevel);
        assertTrue(cfg.feedShader);
        assertEquals(2, cfg.areaPond);
    }

    @Test
    void malformedFileLeavesDefaultsAndReportsTheError() throws Exception {
        TestHost.boot();
        // Setting 5 first shows that a failed load resets the value to 8 rather than keeping what
        // was in memory.
        PlunderWaves.config().scanRadiusChunks = 5;
        Files.createDirectories(ConfigManager.file().getParent());
        // The JSON is cut off before its closing braces.
        Files.writeString(ConfigManager.file(), "{\"waves\": {\"scanRadiusChunks\": 12");
        ConfigManager.load();
        assertEquals(8, PlunderWaves.config().scanRadiusChunks);
        assertNotNull(ConfigManager.lastError());
        assertFalse(ConfigManager.isLoaded());
    }
}
