/*
 * Runs the grass part in the booted host on its example world and checks its output: strand
 * columns collected on grass, blade and tuft vertex counts read from rendered frames, stomp state
 * and the file it is saved to, ground-cover crosses and their takeover from vanilla, a control
 * texture, config save and load, and the pure ring and geometry math. GrassConfig fields are
 * static and shared between tests, so each test that changes one puts it back in a finally block.
 * Small helpers look up columns and crosses in the current snapshots by x and z, parse vertex
 * counts out of a frame's text, and read a file's size as -1 when it cannot be read.
 */
package com.garmera.grass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.engine.config.ConfigManager;
import com.garmera.engine.module.EngineModules;
import com.garmera.engine.module.EnginePanel;
import com.garmera.engine.render.BlockRenderTakeover;
import com.garmera.grass.gl.GrassControlTexture;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** The grass part as the stand-in host runs it on example/world.txt (grass ground, short grass, poppies, tall grass). */
class GrassPartTest {

    @Test
    void strandColumnsGrowOnGrassAndTheRendererEmitsBlades() {
        TestHost.boot();
        // Grass is turned on only inside the try; the finally turns it off again for the other
        // tests.
        GrassConfig.enabled = true;
        try {
            Main.tick(8);
            // The column at (0, 0) reports y 62.
            assertEquals(62, column(0, 0).y);
            // Vanilla short grass on top keeps the column (world grass), a poppy or water does not.
            assertNotNull(column(-4, -10));
            assertNull(column(3, -3));
            assertNull(column(-10, -10));
            // The count must be positive and divisible by 4.
            int n = vertices(Main.renderFrame(), "entity_cutout_no_cull(plundergrass:textures/strand.png)");
            assertTrue(n > 0 && n % 4 == 0, "blade vertices " + n);
        } finally {
            GrassConfig.enabled = false;
        }
    }

    @Test
    void facadeTuftsFillTheBandPastTheStrandRadius() {
        TestHost.boot();
        GrassConfig.enabled = true;
        // A radius of 8 pulls the strand ring in so the tuft band starts close; the finally
        // restores 24 and turns the facade off.
        GrassConfig.radius = 8;
        GrassConfig.facadeEnabled = true;
        try {
            // Polls for up to 100 ticks until more than 100 tufts are built.
            assertTrue(TestHost.tickUntil(() -> {
                Main.renderFrame(); // the frame keeps the tuft cache built
                return GrassFacadeCache.live().totalTufts > 100;
            }, 100));
            GrassFacadeCache.Built b = GrassFacadeCache.live();
            for (int i = 0; i < b.tuftCount(); i++) {
                // Horizontal distance of each tuft from the origin of tx and tz must lie between
                // fadeInStart(8) and 96, each bound with 0.01 of slack for float rounding.
                float d = (float) Math.hypot(b.tx[i], b.tz[i]);
                assertTrue(d > GrassFacadeMath.fadeInStart(8) - 0.01 && d < 96.01, "tuft at " + d);
            }
            int with = vertices(Main.renderFrame(), "entity_cutout_no_cull(plundergrass:textures/strand.png)");
            GrassConfig.facadeEnabled = false;
            // Turning the facade off lowers the count for the same render type, so tufts are drawn
            // with the blades' render type.
            assertTrue(with > vertices(Main.renderFrame(), "entity_cutout_no_cull(plundergrass:textures/strand.png)"));
        } finally {
            GrassConfig.enabled = false;
            GrassConfig.radius = 24;
            GrassConfig.facadeEnabled = false;
        }
    }

    @Test
    void aStifferSettingBendsTheBladesLess() {
        TestHost.boot();
        // A one-column cache built by hand; colCount is set to 1 so refreshColumn has a column to
        // work on.
        GrassBladeCache.Built b = new GrassBladeCache.Built(1, 1, 0);
        b.colCount[0] = 1;
        // The same inputs run twice, at stiffness 1 and then 2; push must come out exactly half,
        // so it scales inversely with stiffness.
        GrassBladeCache.refreshColumn(b, 0, 40f, 0f, new float[3], new float[8]);
        float push = b.push[0];
        GrassConfig.stiffness = 2f;
        try {
            GrassBladeCache.refreshColumn(b, 0, 40f, 0f, new float[3], new float[8]);
            assertTrue(push != 0f);
            assertEquals(push / 2f, b.push[0]);
        } finally {
            GrassConfig.stiffness = 1f;
        }
    }

    @Test
    void anEmptyHandStompsAColumnAndItsFileReadsTheStompBack() {
        Minecraft mc = TestHost.boot();
        // The stomp file under the config directory's plunderlink/stomps, in the folder for server
        // key "unknown" and named for the overworld.
        Path file = FabricLoader.getInstance().getConfigDir().resolve("plunderlink").resolve("stomps")
                .resolve(StompKeys.remoteServerDir("unknown")).resolve(StompKeys.dimFileName("minecraft:overworld"));
        ResourceKey<Level> overworld = mc.level.dimension();
        GrassConfig.enabled = true;
        try {
            Main.tick(8);
            assertNotNull(column(1, 1));
            // Using an empty hand on the grass block at (1, 62, 1) stomps it and removes its
            // strand column.
            Main.use(1, 62, 1);
            assertTrue(StompState.isStomped(1, 62, 1));
            assertNull(column(1, 1));
            // Written 40 ticks after the click: magic, version, count and one position.
            assertTrue(TestHost.tickUntil(() -> size(file) == 20, 80));
            // Off to another dimension and back: the overworld's stomps come from the file again.
            mc.level.setDimension(ResourceKey.of(Identifier.withDefaultNamespace("the_nether")));
            // One tick after the switch the nether's stomps are in place, and they do not include
            // this position.
            Main.tick(1);
            assertFalse(StompState.isStomped(1, 62, 1));
            mc.level.setDimension(overworld);
            Main.tick(1);
            // Back in the overworld the stomp is read from the file again.
            assertTrue(StompState.isStomped(1, 62, 1));
        } finally {
            mc.level.setDimension(overworld);
            Main.tick(1);
            // Using the stomped block again unstomps it, and waiting for the 12-byte size leaves
            // an empty stomp file for later tests.
            if (StompState.isStomped(1, 62, 1)) Main.use(1, 62, 1);
            TestHost.tickUntil(() -> size(file) == 12, 80);
            GrassConfig.enabled = false;
        }
    }

    @Test
    void ownedGroundCoverIsCollectedDrawnAndClaimedFromVanilla() {
        Minecraft mc = TestHost.boot();
        var shortGrass = Blocks.SHORT_GRASS.defaultBlockState();
        assertFalse(BlockRenderTakeover.hides(shortGrass));
        GrassConfig.hideVanillaShortGrass = true;
        GrassConfig.groundCoverFacade = true;
        mc.player.setYRot(180f); // facing north, toward the plants
        try {
            Main.tick(9); // the sprites load on the first tick, then each of the 8 stripes is probed once
            assertEquals(0x7CBD4A, cross(-4, -10).tint);
            assertEquals(15 << 20, cross(-4, -10).light);
            assertEquals(0xFFFFFF, cross(3, -3).tint, "a poppy keeps its own colour");
            // The far ring holds the tall grass's lower halves only.
            GrassCrossFacade.Built b = GrassStrands.crossFacade().built();
            // Only the first n entries of cy and plant are checked, so the arrays may be longer
            // than n.
            assertEquals(9, b.n);
            assertTrue(Arrays.stream(b.cy, 0, b.n).allMatch(y -> y == 63));
            assertTrue(Arrays.stream(b.plant, 0, b.n).allMatch(p -> p == GroundCover.of(Blocks.TALL_GRASS.defaultBlockState())));
            // 49 short grass near (2 planes x 4 bands x 4), 9 tall grass far (both sprites); the poppies have no sprite.
            assertEquals(49 * 32 + 9 * 64, vertices(Main.renderFrame(), "entity_cutout_no_cull(minecraft:textures/atlas/blocks.png)"));
            // With hideVanillaShortGrass on, the takeover hides short grass but not poppies.
            assertTrue(BlockRenderTakeover.hides(shortGrass));
            assertFalse(BlockRenderTakeover.hides(Blocks.POPPY.defaultBlockState()));
        } finally {
            GrassConfig.hideVanillaShortGrass = false;
            GrassConfig.groundCoverFacade = false;
            mc.player.setYRot(0f);
            // One tick after the reset lets the takeover release short grass, which the assertion
            // after the try checks.
            Main.tick(1);
        }
        assertFalse(BlockRenderTakeover.hides(shortGrass));
    }

    @Test
    void controlTextureTellsShadersWhoOwnsTheGroundCover() {
        TestHost.boot();
        // Called before reading the texture, as in each test here that reads GL textures.
        TestHost.gl();
        var id = GrassControlTexture.INSTANCE.access().getTextureId();
        // A 2 x 1 RGBA8 read: bytes 0 to 3 are the first texel and 4 to 7 the second.
        ByteBuffer px = TestHost.readRgba8(id.getAsInt(), 2, 1);
        // Byte 0 is 0 while vanilla short grass is not hidden and becomes 255 one tick after it
        // is.
        assertEquals(0, px.get(0) & 255);
        // The blank short and tall grass sprites reach their tops: stacks 1.0 and 2.0 of 2 blocks.
        assertEquals(128, px.get(4) & 255);
        assertEquals(255, px.get(5) & 255);
        assertEquals(255, px.get(7) & 255);
        GrassConfig.hideVanillaShortGrass = true;
        try {
            Main.tick(1);
            assertEquals(255, TestHost.readRgba8(id.getAsInt(), 2, 1).get(0) & 255);
        } finally {
            GrassConfig.hideVanillaShortGrass = false;
            Main.tick(1);
        }
    }

    @Test
    void densityIsSavedLinearAndLoadClampsToTheSliderRanges() throws Exception {
        TestHost.boot();
        EnginePanel panel = new EnginePanel();
        // Builds the grass module's controls into a fresh panel, so a control can be driven
        // without opening the screen.
        EngineModules.all().stream().filter(m -> m.id().equals("grass")).findFirst().orElseThrow().buildScreen(panel);
        EnginePanel.Control density = panel.find("grassDensity");
        try {
            // 0.6 is half-way up the 1-step band from 12 to 100.
            density.setPosition(0.6);
            // Worked: 12 + 0.5 x (100 - 12) = 12 + 44 = 56.
            assertEquals(56f, GrassConfig.density);
            assertEquals("56", density.valueText());
            // The file holds the linear value 56, not the slider position 0.6.
            ConfigManager.save();
            assertEquals(56.0, JsonParser.parseString(Files.readString(ConfigManager.file())).getAsJsonObject()
                    .getAsJsonObject("grass").get("density").getAsDouble());
            // Writes values far past the ranges: on load density is clamped to 1000 and radius to
            // 256, and the density slider then sits at its top, 1.0.
            Files.writeString(ConfigManager.file(), "{\"grass\":{\"density\":5000,\"radius\":300}}");
            ConfigManager.load();
            assertEquals(1000f, GrassConfig.density);
            assertEquals(1.0, density.position());
            assertEquals(256, GrassConfig.radius);
            // facadeDensity, absent from the written file, reads 0.6 after load.
            assertEquals(0.6f, GrassConfig.facadeDensity);
        } finally {
            // Deleting the file and reloading returns the grass settings to their defaults for
            // later tests.
            Files.deleteIfExists(ConfigManager.file());
            ConfigManager.load();
        }
    }

    @Test
    void crossRingRulesGeometryAndStompFileNames() {
        assertEquals(16, GrassCrossFacadeMath.nearCap(4));
        assertEquals(64, GrassCrossFacadeMath.nearCap(256));
        // crossKeep is 1 when both counts are equal and halves when the first is twice the second.
        assertEquals(1f, GrassCrossFacadeMath.crossKeep(40000, 40000));
        assertEquals(0.5f, GrassCrossFacadeMath.crossKeep(80000, 40000));
        // Across the ring (24, 128] the bands drop 4 to 1 (the renderer's table index) and the
        // sway cadence stays a power of two (the refresh masks with it), also past the far cap.
        for (float d = 24; d <= 200; d += 13) {
            int bands = GrassCrossFacadeMath.lodBands(d, 24, 128), cadence = GrassCrossFacadeMath.swayCadence(d, 24, 128);
            assertTrue(bands >= 1 && bands <= 4 && Integer.bitCount(cadence) == 1, d + ": " + bands + " " + cadence);
        }
        assertEquals(4, GrassCrossFacadeMath.lodBands(24, 24, 128));
        assertEquals(1, GrassCrossFacadeMath.lodBands(128, 24, 128));
        // singlePlane turns on somewhere between distances 70 and 80 of the (24, 128] ring.
        assertFalse(GrassCrossFacadeMath.singlePlane(70, 24, 128));
        assertTrue(GrassCrossFacadeMath.singlePlane(80, 24, 128));
        // Plane 1's root corner sits on the block's bottom at (-x, +z); its tip moves by the whole displacement.
        float[] out = new float[3];
        float[] bend = GrassCrossGeom.linearBend(4);
        // With the second argument 0 the vertex is at x 0.1, y 0, z 1; with 4 it is at x 0.4 and y
        // 1, so the tip's x moved by the whole 0.3.
        GrassCrossGeom.vertex(1, 0, 0, 4, 0.1f, 0f, 0.3f, 0f, bend, out);
        assertEquals(0.1f, out[0], 1e-6);
        assertEquals(0f, out[1]);
        assertEquals(1f, out[2]);
        GrassCrossGeom.vertex(1, 4, 0, 4, 0.1f, 0f, 0.3f, 0f, bend, out);
        assertEquals(0.4f, out[0], 1e-6);
        assertEquals(1f, out[1]);
        // Step 0 of 4 gives v 0.5 and step 4 gives 0.25, so v runs from the second bound down to
        // the first.
        assertEquals(0.5f, GrassCrossGeom.spriteV(0, 4, 0.25f, 0.5f));
        assertEquals(0.25f, GrassCrossGeom.spriteV(4, 4, 0.25f, 0.5f));
        // Folder names come out lower-cased with dots and the colon turned into underscores;
        // "../etc" becomes "___etc", one underscore for each of its first three characters.
        assertEquals("play_example_com_25565", StompKeys.remoteServerDir("Play.Example.com:25565"));
        assertEquals("___etc", StompKeys.remoteServerDir("../etc"));
    }

    private static GrassColumns.Column column(int x, int z) {
        // Returns null when no column in the current snapshot sits at x and z; the tests read null
        // as "no column".
        for (GrassColumns.Column c : GrassStrands.columns().snapshot()) if (c.x == x && c.z == z) return c;
        return null;
    }

    private static GrassCrossColumns.Cross cross(int x, int z) {
        for (GrassCrossColumns.Cross c : GrassStrands.crossColumns().snapshot()) if (c.x == x && c.z == z) return c;
        return null;
    }

    private static int vertices(String frame, String type) {
        // Matches a "[render] type: N vertices" line in the frame text; a type with no such line
        // counts as 0.
        Matcher m = Pattern.compile(Pattern.quote("[render] " + type + ": ") + "(\\d+) vertices").matcher(frame);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static long size(Path file) {
        try {
            return Files.size(file);
        } catch (java.io.IOException e) {
            // An unreadable or missing file reads as -1, so the polls in the stomp test keep
            // waiting instead of throwing.
            return -1;
        }
    }
}
