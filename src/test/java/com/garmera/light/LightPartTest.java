package com.garmera.light;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.engine.config.ConfigManager;
import com.garmera.engine.event.BlockChangeBus;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** GlowLink as the stand-in host starts it on example/world.txt (ground top y 62, a torch at 0 63 2). */
class LightPartTest {

    /** RGBA of the ground cell holding block (x, y, z); the player stands at 0.5 63 0.5. */
    private static List<Integer> cell(ByteBuffer px, int x, int y, int z) {
        return rgba(px, LightAtlas.cellIndex(LightAtlas.cellXZ(x), LightAtlas.cellXZ(z), LightAtlas.cellY(y, LightSystem.currentBaseY())));
    }

    private static List<Integer> rgba(ByteBuffer px, int i) {
        return List.of(px.get(i) & 0xFF, px.get(i + 1) & 0xFF, px.get(i + 2) & 0xFF, px.get(i + 3) & 0xFF);
    }

    @Test
    void torchesAreCapturedIntoTheTexturesAndAPlacedOneIsRecaptured() {
        ClientLevel level = TestHost.boot().level;
        TestHost.gl();
        int vox = LightVoxTexture.INSTANCE.access().getTextureId().getAsInt();
        int cellId = LightCellTexture.INSTANCE.access().getTextureId().getAsInt();
        ByteBuffer[] px = new ByteBuffer[1];
        boolean was = LightSystem.ENABLED;
        LightSystem.ENABLED = true;
        try {
            // Cell centre (1.5, 63.5, 1.5): the torch's centre is 1 block west and 1 south (1/8 steps).
            List<Integer> torch = List.of(128 - 8, 128, 128 + 8, LightAtlas.encodeIntensity(14));
            // All captured first: the world's 5 x 5 chunks, 6 sections each in the 96-block band.
            assertTrue(TestHost.tickUntil(() -> LightSystem.sectionsCached() == 150 && LightSystem.isPublishing()
                    && cell(px[0] = TestHost.readRgba8(cellId, 256, 160), 0, 63, 2).equals(torch), 300));
            int base = LightSystem.currentBaseY();
            assertEquals(List.of(LightAtlas.metaBaseYByte(base), 1, 0, 255), rgba(px[0], LightAtlas.metaIndex()));
            // Occupancy: the grass block at y 62 is solid, the air above it is not.
            ByteBuffer occ = TestHost.readRgba8(vox, LightAtlas.VOX_SIZE, LightAtlas.VOX_SIZE);
            assertEquals(255, occ.get(LightAtlas.voxIndex(0, 0, 62 - base) * 4) & 0xFF);
            assertEquals(0, occ.get(LightAtlas.voxIndex(0, 0, 63 - base) * 4) & 0xFF);

            // A torch whose block centre is its cell's centre; nothing else lights that cell.
            assertEquals(0, cell(px[0], -23, 63, -5).get(3));
            level.setBlock(-23, 63, -5, Blocks.TORCH.defaultBlockState());
            BlockChangeBus.publish(-23 >> 4, -5 >> 4);
            List<Integer> placed = List.of(128, 128, 128, LightAtlas.encodeIntensity(14));
            assertTrue(TestHost.tickUntil(() -> cell(TestHost.readRgba8(cellId, 256, 160), -23, 63, -5).equals(placed), 300));
        } finally {
            level.setBlock(-23, 63, -5, Blocks.AIR.defaultBlockState());
            BlockChangeBus.publish(-23 >> 4, -5 >> 4);
            LightSystem.ENABLED = was;
        }
    }

    @Test
    void aSourceInThePartialCellAtTheRegionsFarEdgeIsNotWrittenIntoTheNearCellsSlot() {
        var mc = TestHost.boot();
        TestHost.gl();
        LightVoxTexture.INSTANCE.access().getTextureId().getAsInt();
        int cellId = LightCellTexture.INSTANCE.access().getTextureId().getAsInt();
        boolean was = LightSystem.ENABLED;
        LightSystem.ENABLED = true;
        // Camera x -1: the region is x -49..46, whose edge cells -17 (-51..-49) and 15 (45..47)
        // are partial and share ring slot 15; the ring holds cells -17..14.
        mc.player.moveTo(-0.5, 63, 0.5);
        mc.level.setBlock(46, 63, 0, Blocks.TORCH.defaultBlockState());
        BlockChangeBus.publish(2, 0);
        try {
            ByteBuffer[] px = new ByteBuffer[1];
            List<Integer> lit = List.of(128 + 24, 128, 128 - 8, LightAtlas.encodeIntensity(14));
            assertTrue(TestHost.tickUntil(() -> cell(px[0] = TestHost.readRgba8(cellId, 256, 160), 43, 63, 0).equals(lit), 300));
            assertEquals(List.of(0, 0, 0, 0), cell(px[0], 46, 63, 0));
        } finally {
            mc.level.setBlock(46, 63, 0, Blocks.AIR.defaultBlockState());
            BlockChangeBus.publish(2, 0);
            mc.player.moveTo(0.5, 63, 0.5);
            LightSystem.ENABLED = was;
        }
    }

    @Test
    void lightSettingsSurviveSaveAndLoad() throws Exception {
        TestHost.boot();
        try {
            LightSystem.ENABLED = true;
            LightSystem.MAX_SOURCES = 1024;
            ConfigManager.markDirty();
            Main.tick(1);
            assertEquals(1024, JsonParser.parseString(Files.readString(ConfigManager.file()))
                    .getAsJsonObject().getAsJsonObject("light").get("maxSources").getAsInt());
            LightSystem.ENABLED = false;
            LightSystem.MAX_SOURCES = 16;
            ConfigManager.load();
            assertEquals(List.of(true, 1024), List.of(LightSystem.ENABLED, LightSystem.MAX_SOURCES));
        } finally {
            Files.deleteIfExists(ConfigManager.file());
            ConfigManager.load();
        }
    }
}
