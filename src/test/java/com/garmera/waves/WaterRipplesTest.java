package com.garmera.waves;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;
import com.garmera.waves.gl.RippleSourceTexture;

import java.nio.FloatBuffer;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/** The player stepping into the example world's pond (x, z -12..-7, surface y 62). */
class WaterRipplesTest {

    @Test
    void walkingIntoThePondMakesARingSplashDropsAndTheRippleTexture() {
        Minecraft mc = TestHost.boot();
        TestHost.gl();
        // The texture id is taken once here and reused for the read-back after the tick.
        int id = RippleSourceTexture.INSTANCE.access().getTextureId().getAsInt();
        LocalPlayer player = mc.player;
        double x = player.getX(), y = player.getY(), z = player.getZ();
        try {
            // -9.5 is the middle of the pond's -12..-7 columns on both axes, standing on the
            // surface at y 62.
            player.moveTo(-9.5, 62.0, -9.5);
            Main.tick(1);
            // The assertions read index 1 as a ring count, indices 4 and 5 as the ring centre
            // (matching the move to -9.5, -9.5) and index 7 as splash strength.
            float[] packed = WaterRipples.INSTANCE.packed();
            assertTrue(packed[1] >= 1, "a live ring");
            assertEquals(-9.5f, packed[4]);
            assertEquals(-9.5f, packed[5]);
            assertTrue(packed[7] >= 0.5f, "splash strength");
            assertTrue(mc.particleEngine.particles().stream().anyMatch(p -> p instanceof WaterSplashParticle));

            FloatBuffer gl = BufferUtils.createFloatBuffer(packed.length);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
            // Level 0 is read back as RGBA floats into a buffer sized to the packed array, and the
            // arrays are then compared float by float.
            GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, gl);
            float[] texels = new float[packed.length];
            gl.get(texels);
            assertArrayEquals(Arrays.copyOf(packed, packed.length), texels);
        } finally {
            player.moveTo(x, y, z);
            Main.tick(1);
        }
    }
}
