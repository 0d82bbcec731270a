package com.garmera.wind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.engine.wind.WindStrengthArbiter;
import com.garmera.wind.hud.WindHudRenderer;
import com.garmera.wind.viz.WindVizConfig;
import com.garmera.windcore.CompassMath;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The wind as the stand-in host runs it on example/world.txt (flat ground, a tree, a stone wall). */
class WindPartTest {

    @Test
    void flowFieldIsSolvedAroundTheWall() {
        TestHost.boot();
        // The flow field is solved over ticks, so up to 400 ticks are allowed before data appears.
        assertTrue(TestHost.tickUntil(WindFlowField.INSTANCE::hasData, 400));
        float[] f = new float[5];
        // Open flat ground far from the wall and the tree: the air passes unchanged.
        WindFlowField.INSTANCE.sample3D(-60, 60, f);
        assertEquals(1f, f[0], 1e-4);
        assertEquals(0f, f[3], 1e-4);
        // Within a few blocks of the wall (x 12..24, z -20..-19, 8 high) the air is slowed or turned.
        float strongest = 0;
        // The scan box pads the wall by four blocks on x and six on z, keeping the largest
        // slowdown |f[0] - 1| or turning |f[1]| + |f[2]| found.
        for (int x = 8; x <= 28; x++)
            for (int z = -26; z <= -13; z++) {
                WindFlowField.INSTANCE.sample3D(x, z, f);
                strongest = Math.max(strongest, Math.max(Math.abs(f[0] - 1), Math.abs(f[1]) + Math.abs(f[2])));
            }
        assertTrue(strongest > 0.2f, "wall effect " + strongest);
    }

    @Test
    void rainRaisesStrengthWithAFrontThenSettles() {
        Minecraft mc = TestHost.boot();
        float tuned = WindControl.strengthOf(WindControl.current());
        mc.level.setRainLevel(1f);
        try {
            // Storm level climbs over ticks once rain is set, and a front pulse above 0.9 must
            // already be present when it reaches 0.2.
            assertTrue(TestHost.tickUntil(() -> WindStrengthArbiter.stormLevel() >= 0.2f, 100));
            assertTrue(WindStrengthArbiter.frontPulse() > 0.9f);
            // Sixty more ticks must lift strength more than 0.5 above the tuned value and the gust
            // floor above the preset's own.
            Main.tick(60);
            assertTrue(WindControl.strength() > tuned + 0.5f);
            assertTrue(WindControl.gustFloor() > WindControl.gustFloorOf(WindControl.current()));
        } finally {
            mc.level.setRainLevel(0f);
            // After the rain stops, up to 2000 ticks run until storm level and front pulse have
            // both decayed to 0; only then must strength equal the tuned value again.
            for (int i = 0; i < 2000 && WindStrengthArbiter.stormLevel() + WindStrengthArbiter.frontPulse() > 0; i++) Main.tick(1);
        }
        assertEquals(tuned, WindControl.strength());
    }

    @Test
    void hudSamplesTheWindAtTheEyesAndTurnsItsArrow() {
        Minecraft mc = TestHost.boot();
        Main.tick(1);
        Vec3 eye = mc.player.getEyePosition();
        // The HUD figure is recomputed here on its own terms: horizontal speed at the eyes, times
        // the altitude factor at eye height, times the global strength, with the bearing taken
        // from vx and vz.
        WindField.Wind w = WindField.sample((float) eye.x, (float) eye.z, WindClock.time(), 0f);
        double speed = Math.sqrt(w.vx() * w.vx() + w.vz() * w.vz()) * WindField.altitude((float) eye.y) * WindControl.strength();
        double bearing = CompassMath.compassDegrees(w.vx(), w.vz());
        assertTrue(WindHudRenderer.statusDetail().startsWith(String.format(Locale.ROOT, "toward=%s speed=%.2f",
                CompassMath.cardinal(bearing), speed)), WindHudRenderer.statusDetail());
        String drawn = printed(Main::drawHud);
        // The captured draw log gives the arrow sprite's pose; the first two numbers are read as
        // the cosine and sine of its turn.
        Matcher m = Pattern.compile("wind_compass_arrow.png at 282,6 .* pose \\[(\\S+) (\\S+) ").matcher(drawn);
        assertTrue(m.find(), drawn);
        // The pose turns the sprite by the wind's bearing relative to the view (the player faces south).
        double turn = Math.toRadians(CompassMath.relativeBearing(bearing, 0));
        assertEquals(Math.cos(turn), Double.parseDouble(m.group(1)), 1e-3);
        assertEquals(Math.sin(turn), Double.parseDouble(m.group(2)), 1e-3);
    }

    @Test
    void vizTracesLinesAndDrawsThemInAFrame() {
        TestHost.boot();
        // With the viz off, a frame contains no line batch.
        assertFalse(Main.renderFrame().contains("[render] lines"));
        WindVizConfig.enabled = true;
        try {
            Main.tick(3);
            Matcher m = Pattern.compile("\\[render] lines: (\\d+) vertices").matcher(Main.renderFrame());
            assertTrue(m.find());
            int n = Integer.parseInt(m.group(1));
            // The count must be even because each segment takes two vertices, and over 100 so that
            // many lines were traced.
            assertTrue(n > 100 && n % 2 == 0, "line vertices " + n);
        } finally {
            WindVizConfig.enabled = false;
            Main.tick(1);
        }
    }

    @Test
    void lightningFlashesFromTheStrikeAndKnowsASnowyBiome() {
        Minecraft mc = TestHost.boot();
        // The snowy biome is set at column (30, 0), where the strike below lands.
        mc.level.setBiome(30, 0, Biomes.SNOWY_PLAINS);
        try {
            Main.lightning(30.5, 64.62, 0.5);
            assertTrue(TestHost.tickUntil(() -> WindControl.flash() > 0.5f, 4));
            // The flash direction comes out as 1 on x and 0 on y, following the strike's offset
            // along x.
            assertEquals(1f, WindControl.flashDirX(), 1e-6);
            assertEquals(0f, WindControl.flashDirY(), 1e-6);
            assertTrue(WindControl.isSnow());
        } finally {
            mc.level.setBiome(30, 0, Biomes.PLAINS);
            // Thirty ticks let the flash decay to 0, and the snow flag and flash direction are
            // then set back to off and (0, 1, 0).
            Main.tick(30);
            WindControl.setSnow(false);
            WindControl.setFlashDir(0f, 1f, 0f);
        }
        assertEquals(0f, WindControl.flash());
    }

    /**
     * Runs r with System.out redirected into a buffer, restores the stream even if r throws, and
     * returns the text decoded with the default charset.
     */
    private static String printed(Runnable r) {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            r.run();
        } finally {
            System.setOut(old);
        }
        return bytes.toString();
    }
}
