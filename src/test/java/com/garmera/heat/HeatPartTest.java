/*
 * Checks the heat part in the booted host: its RG16 heat texture is read back through GL and
 * compared at the lava pool, the fire and a torch, and its settings are written through
 * ConfigManager and read back. The host is booted once before all tests. The texel helper doubles
 * HeatField.index because each texel holds two shorts, intensity first and biased Y second.
 */
package com.garmera.heat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.engine.config.ConfigManager;
import com.garmera.engine.module.EngineModules;
import com.google.gson.JsonParser;

import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Heat on example/world.txt: a 3 x 3 lava pool at y 62, a fire and torches at y 63. */
class HeatPartTest {

    @BeforeAll
    static void started() {
        TestHost.boot();
    }

    /** Texel (x, z) of the RG16 field: {intensity, biased Y}. */
    private static int[] texel(ShortBuffer px, int x, int z) {
        int i = HeatField.index(x, z) * 2;
        // Masking with 0xFFFF reads each short as an unsigned value from 0 to 65535.
        return new int[] {px.get(i) & 0xFFFF, px.get(i + 1) & 0xFFFF};
    }

    @Test
    void lavaFireAndTorchesReachTheHeatTexture() {
        TestHost.gl();
        int id = HeatFieldTexture.INSTANCE.access().getTextureId().getAsInt();
        // Two unsigned shorts for each of the SIZE x SIZE texels.
        ShortBuffer px = BufferUtils.createShortBuffer(HeatField.SIZE * HeatField.SIZE * 2);
        assertTrue(TestHost.tickUntil(() -> {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            // Rebinds and reads the whole texture on each poll; a non-zero biased Y at all three
            // points means each source has reached the field.
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL30.GL_RG, GL11.GL_UNSIGNED_SHORT, px.clear());
            return texel(px, 20, -12)[1] != 0 && texel(px, -23, 21)[1] != 0 && texel(px, -4, 26)[1] != 0;
        }, 300));
        assertEquals(13, HeatSystem.lastSourceCount());
        // The pool's middle keeps full heat through the blur; a lone source spreads over 3 x 3.
        assertEquals(List.of(65535, HeatField.encodeBaseY(62)), List.of(texel(px, -23, 21)[0], texel(px, -23, 21)[1]));
        // A lone fire's heat spread over 3 x 3 texels is FIRE / 9, allowed to be off by 1 after
        // encoding.
        assertEquals(HeatField.encodeIntensity(HeatClassifier.FIRE / 9), texel(px, 20, -12)[0], 1);
        assertEquals(HeatField.encodeBaseY(63), texel(px, 20, -12)[1]);
        // A torch's 128/255 divided over nine texels; (1, 3), a neighbour inside that spread, has
        // the same intensity but a biased Y of 0, and (5, -5) gets no heat.
        assertEquals(HeatField.encodeIntensity(128 / 255f / 9), texel(px, 0, 2)[0], 1);
        assertEquals(texel(px, 0, 2)[0], texel(px, 1, 3)[0]);
        assertEquals(0, texel(px, 1, 3)[1]);
        assertEquals(0, texel(px, 5, -5)[0]);
    }

    @Test
    void heatSettingsSurviveSaveAndLoad() throws Exception {
        TestHost.boot();
        try {
            HeatSystem.REACH = 14;
            HeatSystem.INTENSITY_SCALE = 1.5f;
            HeatSystem.ENABLED = false;
            // Marking the config dirty and ticking once writes the file.
            ConfigManager.markDirty();
            Main.tick(1);
            assertEquals(14, JsonParser.parseString(Files.readString(ConfigManager.file()))
                    .getAsJsonObject().getAsJsonObject("heat").get("reach").getAsInt());
            HeatSystem.REACH = 4;
            HeatSystem.ENABLED = true;
            // Load overwrites the changed REACH and ENABLED with the saved 14 and false, and 1.5
            // comes back for the scale.
            ConfigManager.load();
            assertEquals(List.of(14, 1.5f, false), List.of(HeatSystem.REACH, HeatSystem.INTENSITY_SCALE, HeatSystem.ENABLED));
        } finally {
            // Deleting the file and reloading returns heat settings to their defaults for later
            // tests.
            Files.deleteIfExists(ConfigManager.file());
            ConfigManager.load();
        }
    }
}
