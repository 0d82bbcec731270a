package com.garmera.wind;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.particle.FallingLeavesParticle;

import org.junit.jupiter.api.Test;

/** Wind debris as the host starts it: gusts over the example world's grass patch and oak shed into the particle engine. */
class WindDebrisTest {

    @Test
    void gustsShedGrassAndLeavesIntoTheParticleEngine() {
        Minecraft mc = TestHost.boot();
        WindControl.Preset was = WindControl.current();
        // Gusty's gust floor (0.45) clears the grass gate (0.35) wherever the gust sample lands.
        WindControl.set(WindControl.Preset.GUSTY);
        try {
            boolean grass = false, leaves = false;
            for (int i = 0; i < 600 && !(grass && leaves); i++) {
                Main.tick(1);
                grass = mc.particleEngine.particles().stream().anyMatch(p -> p instanceof PlunderGrassParticle);
                leaves = mc.particleEngine.particles().stream().anyMatch(p -> p instanceof FallingLeavesParticle);
            }
            assertTrue(grass, "no grass debris");
            assertTrue(leaves, "no leaves shed");
        } finally {
            WindControl.set(was);
        }
    }
}
