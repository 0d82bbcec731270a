package com.garmera.wind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.engine.config.ConfigManager;
import com.garmera.wind.viz.WindVizConfig;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /windlink as typed into the stand-in host, and the wind clock it holds and releases. */
class WindCommandTest {

    @AfterEach
    void restore() {
        WindControl.set(WindControl.Preset.AUTO);
        Seasons.PREVIEW = -1;
        WindVizConfig.enabled = false;
        WindVizConfig.shape = 0;
        WindClock.unpin();
        ConfigManager.markDirty();
        Main.tick(1);
    }

    @Test
    void presetsInfoSeasonAndVizChangeStateAndReply() {
        TestHost.boot();
        Main.tick(1);
        assertEquals("[WindLink] storm - " + WindControl.Preset.STORM.blurb, Main.command("/windlink storm"));
        assertEquals(WindControl.Preset.STORM, WindControl.current());
        // Changing the preset marks the config dirty.
        assertTrue(ConfigManager.isDirty());
        String[] info = Main.command("/windlink").split("\n");
        assertEquals(2, info.length);
        assertTrue(info[0].startsWith("[WindLink] preset=storm  speed="), info[0]);
        // The second info line reports the storm strength as 3.000 against its base of 3.00.
        assertTrue(info[1].startsWith("[WindLink] mcw_windStrength=3.000 (base 3.00)"), info[1]);
        assertTrue(Main.command("/windlink season").contains("preview=off"));
        assertTrue(Main.command("/windlink season autumn").startsWith("[WindLink] season=autumn (phase 2.50)"));
        // Pinning autumn sets PREVIEW to 3, matching the reported phase 2.50.
        assertEquals(3, Seasons.PREVIEW);
        Main.command("/windlink windviz volume");
        assertTrue(WindVizConfig.enabled);
        // The volume option both enables the viz and selects shape 2.
        assertEquals(2, WindVizConfig.shape);
        // An unknown word is rejected by the command parser with an error reply rather than a
        // WindLink message.
        assertTrue(Main.command("/windlink gale").startsWith("error: Unknown or incomplete command at 'gale'"));
    }

    @Test
    void clockAdvancesWithTicksAndFreezeHoldsIt() {
        TestHost.boot();
        Main.tick(1);
        float before = WindClock.mcwindPhase(0f);
        Main.tick(20);
        // Twenty ticks move the clock by about 1.0 s, within 0.1.
        assertEquals(1.0, WindClock.mcwindPhase(0f) - before, 0.1);
        assertTrue(Main.command("/windlink freeze 10").startsWith("[WindLink] wind clock held at 10.0 s"));
        Main.tick(20);
        // After freeze 10, another twenty ticks leave the clock at exactly 10 s.
        assertEquals(10f, WindClock.mcwindPhase(0f), 1e-3);
        assertTrue(WindClock.pinned());
        // Freeze with no argument releases the pin, and the clock then runs on past 10.5 s.
        assertEquals("[WindLink] wind clock running", Main.command("/windlink freeze"));
        Main.tick(20);
        assertFalse(WindClock.pinned());
        assertTrue(WindClock.mcwindPhase(0f) > 10.5f);
    }
}
