/*
 * Boots the host with GL once for the class. Each test then finds a wind shader texture by its
 * channel name, reads it back from GL and compares the texels with the CPU-side state: strength
 * and gust floor, clock time, the solved flow window, the pendulum state, the season controls,
 * gust wake deposits and leaf distance to wood. After changing state, the tests request the
 * texture id again before reading back.
 */
package com.garmera.wind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.engine.channel.ChannelRegistry;
import com.garmera.wind.gl.GustWakeTexture;
import com.garmera.wind.gl.SeasonControlTexture;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** The wind part's shader textures, requested through their channels and read back from GL. */
class WindTexturesTest {

    @BeforeAll
    static void host() {
        TestHost.boot();
        TestHost.gl();
    }

    /**
     * Looks a channel up by exact name and fails with an AssertionError naming it if none matches;
     * otherwise it returns the GL id from its access handle.
     */
    private static int channel(String name) {
        return ChannelRegistry.all().stream().filter(c -> c.name().equals(name)).findFirst()
                .orElseThrow(() -> new AssertionError("no channel " + name)).access().get().getTextureId().getAsInt();
    }

    /**
     * Java bytes are signed, so masking with 0xFF gives the stored 0..255 value.
     */
    private static int u(ByteBuffer b, int i) {
        return b.get(i) & 0xFF;
    }

    @Test
    void windControlCarriesStrengthAndGustFloor() {
        WindControl.Preset was = WindControl.current();
        WindControl.set(WindControl.Preset.STORM);
        try {
            ByteBuffer px = TestHost.readRgba8(channel("mcw_windCtl"), 2, 1);
            // Byte 0 holds strength scaled from 0..4 onto 0..255, so strength 3 would give 191.
            // Byte 1 holds the gust floor times 255.
            assertEquals(Math.round(WindControl.strength() / 4f * 255f), u(px, 0));
            assertEquals(Math.round(WindControl.gustFloor() * 255f), u(px, 1));
        } finally {
            WindControl.set(was);
        }
    }

    @Test
    void windTimeFollowsTheClock() {
        Main.tick(10);
        ByteBuffer px = TestHost.readRgba8(channel("mcw_clock"), 1, 1);
        float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        // The first three bytes form a 24-bit value with the high byte first, which must equal the
        // clock's published value at this frame's partial tick.
        assertEquals(WindClock.published24At(partial), u(px, 0) << 16 | u(px, 1) << 8 | u(px, 2));
    }

    @Test
    void windFlowHoldsTheSolvedWindowAroundThePlayer() {
        assertTrue(TestHost.tickUntil(WindFlowField.INSTANCE::hasData, 400));
        ByteBuffer px = TestHost.readRgba8(channel("mcw_windFlow"), 512, 512);
        // Alpha marks the solved window: set at the player, clear half the ring away.
        assertEquals(0xFF, u(px, 3));
        // Texel (256, 256) of the 512 by 512 texture is half the ring away on both axes, and its
        // alpha byte sits at ((256 * 512 + 256) * 4) + 3.
        assertEquals(0, u(px, (256 * 512 + 256) * 4 + 3));
    }

    @Test
    void pendulumTextureHoldsTheFieldState() {
        assertTrue(TestHost.tickUntil(() -> WindPendulumField.seeded(0, 0), 50));
        int id = channel("mcw_pendulum");
        ByteBuffer want = BufferUtils.createByteBuffer(WindPendulumField.BYTES);
        WindPendulumField.encode(want);
        FloatBuffer got = BufferUtils.createFloatBuffer(WindPendulumField.BYTES / 4);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, got);
        // asFloatBuffer views the encoded bytes in the buffer's native order, the same layout GL
        // returns the float texels in.
        assertEquals(want.asFloatBuffer(), got);
        // A non-zero state entry ensures the match above is not just two buffers of zeros.
        assertTrue(WindPendulumField.state()[WindPendulumField.index(0, 0, 0)] != 0f);
    }

    @Test
    void seasonTextureCarriesPhaseAutumnAndTint() {
        int preview = Seasons.PREVIEW;
        try {
            Seasons.PREVIEW = 3;
            int id = SeasonControlTexture.INSTANCE.access().getTextureId().getAsInt();
            ByteBuffer px = TestHost.readRgba8(id, 3, 1);
            // Autumn pinned: phase 2.5 of 4, full autumn weight, seasons on; the tint reddens.
            assertEquals(159, u(px, 0));
            assertEquals(255, u(px, 1));
            assertEquals(255, u(px, 2));
            assertTrue(u(px, 4) > 128 && u(px, 6) < 128);
            Seasons.PREVIEW = -1;
            SeasonControlTexture.INSTANCE.access().getTextureId().getAsInt();
            px = TestHost.readRgba8(id, 3, 1);
            assertEquals(0, u(px, 2));
            // With seasons off the season flag reads 0, and bytes 4 and 10 both read 128, the
            // identity tint.
            assertEquals(128, u(px, 4));
            assertEquals(128, u(px, 10));
        } finally {
            Seasons.PREVIEW = preview;
        }
    }

    @Test
    void gustWakeTakesDepositsAndFades() throws InterruptedException {
        // The first request sets up the draft texture before anything is deposited.
        channel("mcw_draft");
        // Column (1000, -2001) is texel (104, 47) of the 128-block torus.
        GustWakeTexture.deposit(1000.5, -2000.5, 0.8, -0.4);
        int id = channel("mcw_draft");
        // Byte offset of texel (104, 47) in the 128-wide RGBA8 image.
        int i = (47 * 128 + 104) * 4;
        ByteBuffer px = TestHost.readRgba8(id, 128, 128);
        assertEquals(153, u(px, i));
        assertEquals(115, u(px, i + 1));
        assertEquals(64, u(px, i + 2));
        Thread.sleep(100);
        channel("mcw_draft");
        // After 100 ms and a fresh request, the blue byte has dropped below its first 64, so the
        // wake fades with wall-clock time.
        assertTrue(u(TestHost.readRgba8(id, 128, 128), i + 2) < 64);
    }

    @Test
    void leafAnchorHoldsTheLeavesDistanceToWood() {
        ByteBuffer px = TestHost.readRgba8(channel("mcw_woodDist"), 64, 64);
        // The example oak: distance 1 above its log (-6, 5), 3 at the canopy's corner (-9, 2); none at spawn.
        int log = (5 * 64 + Math.floorMod(-6, 64)) * 4;
        int rim = (2 * 64 + Math.floorMod(-9, 64)) * 4;
        assertEquals(36, u(px, log));
        assertEquals(0xFF, u(px, log + 3));
        assertEquals(109, u(px, rim));
        // Alpha 0xFF marks a leaf column, while texel 0 at spawn has alpha 0.
        assertEquals(0, u(px, 3));
    }
}
