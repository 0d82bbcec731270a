// Stand-in for Minecraft (no registry serves it): the client singleton; the host sets level and
// player, and setScreen opens or closes a screen.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.resources.model.sprite.AtlasManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The world on screen, or null on menus. Set by the host. */
    public volatile ClientLevel level;
    /** The player, or null on menus. Set by the host. */
    public volatile LocalPlayer player;
    /** The particles of the level; the host ticks it. */
    public final ParticleEngine particleEngine = new ParticleEngine();

    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final Options options = new Options();
    /** The open screen, or null. */
    public volatile Screen screen;
    public final Font font = new Font();

    private final AtlasManager atlasManager = new AtlasManager();

    private Minecraft() {}

    /** The host draws frames at tick boundaries: partial tick 0. */
    public DeltaTracker getDeltaTracker() { return DeltaTracker.ZERO; }

    /** The entity the camera sees from: the player. */
    public Entity getCameraEntity() { return player; }

    public ResourceManager getResourceManager() { return ResourceManager.CLASSPATH; }

    /** The atlases, stitched from the resource manager's textures. */
    public AtlasManager getAtlasManager() { return atlasManager; }

    /** The host plays no single-player world: no integrated server runs. */
    public boolean hasSingleplayerServer() { return false; }

    public IntegratedServer getSingleplayerServer() { return null; }

    /** The server list entry of the server played on: the host knows none. */
    public ServerData getCurrentServer() { return null; }

    public static Minecraft getInstance() { return INSTANCE; }

    /** Tells the open screen it is removed, then opens {@code screen} (null closes) at the GUI size of 1280x720 at scale 3. */
    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        if (screen != null) screen.init(this, 427, 240);
    }
}
