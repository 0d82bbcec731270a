package com.garmera.wind;

import com.garmera.WindLinkChannels;
import com.garmera.dust.DustSystem;
import com.garmera.engine.event.BlockChangeBus;
import com.garmera.grass.GrassStrands;
import com.garmera.heat.HeatSystem;
import com.garmera.wind.hud.WindHudRenderer;
import com.garmera.wind.viz.WindVizRenderer;

import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientEntityEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client entrypoint of WindLink's wind: starts the clock, the pendulum field, the commands, the
 * shader hooks and channels, the HUD, the visualiser, the debris particles, dust, heat and the
 * grass, and drives the per-tick wind work and the lightning flash.
 */
public final class PlunderWind implements ClientModInitializer {
    private static final Logger LOG = LoggerFactory.getLogger("windlink/wind");

    @Override
    public void onInitializeClient() {
        WindClock.init();
        PendulumSystem.init();
        WindCommand.register();
        McwindScalarPush.register();
        WindLinkChannels.register();
        WindHudRenderer.register();
        WindVizRenderer.register();
        PlunderWindParticles.register();
        DustSystem.init();
        HeatSystem.init();
        GrassStrands.init();
        // A changed block may change the terrain the flow field was solved over.
        BlockChangeBus.subscribe(WindFlowField.INSTANCE::onBlockChanged);
        ClientTickEvents.END_CLIENT_TICK.register(PlunderWind::onEndTick);
        ClientEntityEvents.ENTITY_LOAD.register(PlunderWind::onEntityLoad);
        LOG.info("WindLink wind online: preset {}, flow field {}.",
                WindControl.current().name().toLowerCase(Locale.ROOT),
                WindFlowField.ENABLED ? "on" : "off");
    }

    private static void onEndTick(Minecraft client) {
        WindParticles.onClientTick(client);
        WindDrift.onClientTick(client);
        WindHudRenderer.onClientTick(client);
        WindControl.tickFlash();
        // Without a level there is no rain, so the storm settles.
        ClientLevel level = client.level;
        WindControl.tickStorm(level != null ? level.getRainLevel(1.0F) : 0.0F);
    }

    /**
     * A lightning bolt joining the level flashes the sky: the flash points from the camera toward
     * the strike, and a strike in a snowy biome is a snow-storm bolt.
     */
    private static void onEntityLoad(Entity entity, ClientLevel level) {
        if (!(entity instanceof LightningBolt)) return;
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        float dx = (float) (entity.getX() - cam.x);
        float dy = (float) (entity.getY() - cam.y);
        float dz = (float) (entity.getZ() - cam.z);
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A strike on the camera itself has no direction: it lights from straight above.
        if (len > 1.0e-4F) WindControl.setFlashDir(dx / len, dy / len, dz / len);
        else WindControl.setFlashDir(0.0F, 1.0F, 0.0F);
        BlockPos pos = BlockPos.containing(entity.getX(), entity.getY(), entity.getZ());
        WindControl.setSnow(level.getBiome(pos).value().getPrecipitationAt(pos, level.getSeaLevel())
                == Biome.Precipitation.SNOW);
        WindControl.triggerFlash();
    }
}
