/*
 * Checks the dust module against the example world, all through one shared host. The ground
 * texture is polled until the desert shows up. A storm has to lift grains, and bare grass must
 * lift none even with the dustiness floor removed. Dust settings must survive a round trip through
 * the config file. The tests change the wind preset and static spawner settings, so each one puts
 * them back in a finally block. Otherwise a later test in the same run would see a storm or a
 * changed radius.
 */
package com.garmera.dust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.engine.channel.ChannelRegistry;
import com.garmera.engine.config.ConfigManager;
import com.garmera.wind.WindControl;
import com.google.gson.JsonParser;

import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.particle.Particle;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Dust on example/world.txt: a desert patch of sand (x -12..-1, z 12..19, top at y 62), gravel in its corner x -12..-9, z 16..19. */
class DustPartTest {

    /**
     * The arithmetic shift floors toward negative infinity, so world x -6 lands in chunk -1 and x
     * 21 in chunk 1.
     */
    private static DustChunkSnapshot snap(int x, int z) {
        return DustSystem.store().snapshot(x >> 4, z >> 4);
    }

    /** Texel (x, z) of the RG16 ground field: {dustiness, biased surface Y}. */
    private static int[] texel(ShortBuffer px, int x, int z) {
        // floorMod wraps world columns into the texture, so x -6 maps to column SIZE - 6. Each
        // texel is two shorts, hence the factor of 2. The mask below reads them as unsigned.
        int i = (Math.floorMod(z, DustFieldTexture.SIZE) * DustFieldTexture.SIZE + Math.floorMod(x, DustFieldTexture.SIZE)) * 2;
        return new int[] {px.get(i) & 0xFFFF, px.get(i + 1) & 0xFFFF};
    }

    @Test
    void desertSandAndGravelReachTheGroundTexture() {
        TestHost.boot();
        TestHost.gl();
        // The id is taken once from the registered channel named mcw_ground; the poll below reads
        // that same texture back each tick.
        int id = ChannelRegistry.all().stream().filter(c -> c.name().equals("mcw_ground")).findFirst()
                .orElseThrow().access().get().getTextureId().getAsInt();
        ShortBuffer px = BufferUtils.createShortBuffer(DustFieldTexture.SIZE * DustFieldTexture.SIZE * 2);
        // Polls for up to 300 ticks until the sand and gravel probes have dustiness and the plains
        // probe at (21, 12) has a surface height. That means all three columns have been captured.
        assertTrue(TestHost.tickUntil(() -> {
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL30.GL_RG, GL11.GL_UNSIGNED_SHORT, px.clear());
            return texel(px, -6, 14)[0] != 0 && texel(px, -11, 18)[0] != 0 && texel(px, 21, 12)[1] != 0;
        }, 300));
        // Sand and gravel count inside the desert only: the lake's sand rim lies in plains.
        assertEquals(List.of(DustChunkSnapshot.KIND_SAND, DustChunkSnapshot.KIND_GRAVEL, DustChunkSnapshot.KIND_NONE),
                List.of(snap(-6, 14).kindAt(-6 & 15, 14 & 15), snap(-10, 18).kindAt(-10 & 15, 18 & 15), snap(21, 12).kindAt(21 & 15, 12 & 15)));
        // The surface is the top block (y 62), not the free block above it.
        assertEquals(62, snap(-6, 14).heightAt(-6 & 15, 14 & 15));
        // Sand and gravel sit on the same y 62 top, so they share one encoded height. A column far
        // outside the world reads 0.
        assertEquals(List.of(2110, 2110, 0), List.of(texel(px, -6, 14)[1], texel(px, -10, 18)[1], texel(px, -100, 0)[1]));
        // Blurred dustiness: highest in the sand, lower at the gravel corner, none far from the desert.
        assertTrue(texel(px, -6, 14)[0] > texel(px, -11, 18)[0] && texel(px, -11, 18)[0] > 0);
        // This column has a height, as the poll required, yet no dust, because it lies outside the
        // desert.
        assertEquals(0, texel(px, 21, 12)[0]);
    }

    @Test
    void aStormLiftsGrainsOffTheDesert() {
        Minecraft mc = TestHost.boot();
        // The preset is saved so the finally block can restore it for the other tests in the
        // shared host.
        WindControl.Preset was = WindControl.current();
        WindControl.set(WindControl.Preset.STORM);
        try {
            assertTrue(TestHost.tickUntil(() -> mc.particleEngine.particles().stream().anyMatch(p -> p instanceof PlunderDustParticle), 400));
            assertTrue(DustSpawner.liveGrains() > 0);
        } finally {
            WindControl.set(was);
        }
    }

    @Test
    void bareGroundLiftsNoGrainsEvenWithNoDustinessFloor() {
        Minecraft mc = TestHost.boot();
        // All 25 chunks of the world captured.
        assertTrue(TestHost.tickUntil(() -> DustSystem.store().size() == 25, 100));
        WindControl.Preset was = WindControl.current();
        WindControl.set(WindControl.Preset.STORM);
        float radius = DustSpawner.SPAWN_RADIUS, dustMin = DustSpawner.DUST_MIN;
        // Within 4 blocks of the player there is only grass.
        DustSpawner.SPAWN_RADIUS = 4f;
        // With the floor at 0, only the ground kind can hold spawning back inside the 4-block
        // radius.
        DustSpawner.DUST_MIN = 0f;
        try {
            // Grains left over from earlier tests are excluded; only particles new after 100 ticks
            // count.
            Set<Particle> before = mc.particleEngine.particles().stream().collect(Collectors.toSet());
            Main.tick(100);
            assertTrue(mc.particleEngine.particles().stream().noneMatch(p -> p instanceof PlunderDustParticle && !before.contains(p)));
        } finally {
            WindControl.set(was);
            DustSpawner.SPAWN_RADIUS = radius;
            DustSpawner.DUST_MIN = dustMin;
        }
    }

    @Test
    void dustSettingsSurviveSaveAndLoad() throws Exception {
        TestHost.boot();
        try {
            DustSpawner.MAX_GRAINS = 250;
            DustSpawner.DUST_MIN = 0.25f;
            DustSpawner.ENABLED = false;
            ConfigManager.markDirty();
            // One tick lets the dirty config be written to disk before the file is read back.
            Main.tick(1);
            assertEquals(250, JsonParser.parseString(Files.readString(ConfigManager.file()))
                    .getAsJsonObject().getAsJsonObject("dust").get("maxGrains").getAsInt());
            DustSpawner.MAX_GRAINS = 10;
            DustSpawner.ENABLED = true;
            // The in-memory values were changed after the write, so matching values now prove they
            // came from the file.
            ConfigManager.load();
            assertEquals(List.of(250, 0.25f, false), List.of(DustSpawner.MAX_GRAINS, DustSpawner.DUST_MIN, DustSpawner.ENABLED));
        } finally {
            // Deleting the file and reloading returns the defaults to the tests that follow.
            Files.deleteIfExists(ConfigManager.file());
            ConfigManager.load();
        }
    }
}
