package com.garmera.waves.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.client.main.Main;

import org.junit.jupiter.api.Test;

/** F6 as the stand-in host presses it: off, stats, platform, off. */
class DebugOverlayTest {

    @Test
    void f6PagesThroughStatsPlatformAndOff() {
        TestHost.boot();
        List<String> stats = pressF6();
        assertTrue(stats.get(0).contains("PlunderWaterData v1.2  [F6: 1/2]"), stats.get(0));
        assertTrue(stats.stream().anyMatch(l -> l.contains("loaded chunks: 25")));
        List<String> platform = pressF6();
        assertTrue(platform.get(0).contains("PlunderEngine platform  [F6: 2/2]"), platform.get(0));
        // The platform page's last text line names the config file and its loaded state.
        assertTrue(platform.get(platform.size() - 1).contains("\"file: plunderlink.json  loaded="));
        assertTrue(platform.stream().anyMatch(l -> l.contains("\"heat: on")));
        assertTrue(platform.stream().anyMatch(l -> l.contains("ripples=true")));
        assertEquals(List.of(), pressF6());
    }

    /** Presses F6, ticks once and returns the overlay's text lines as the HUD draws them. */
    private static List<String> pressF6() {
        Main.pressKey("F6");
        Main.tick(1);
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // System.out is swapped for a UTF-8 buffer only while drawHud runs, and the finally block
        // puts the real stream back even if drawing throws.
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            Main.drawHud();
        } finally {
            System.setOut(out);
        }
        // Only lines starting with "[gui] text" count, so an empty list means the overlay drew no
        // text at all.
        return buf.toString(StandardCharsets.UTF_8).lines().filter(l -> l.startsWith("[gui] text")).toList();
    }
}
