// Stand-in for Minecraft (no registry serves it): the client singleton; the host sets level and player.
package net.minecraft.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The world on screen, or null on menus. Set by the host. */
    public volatile ClientLevel level;
    /** The player, or null on menus. Set by the host. */
    public volatile LocalPlayer player;

    private Minecraft() {}

    public static Minecraft getInstance() { return INSTANCE; }
}
