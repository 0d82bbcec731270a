// Stand-in for Minecraft (no registry serves it): the client's own player.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer() {}

    /** The yaw the view is drawn with; the host draws at tick boundaries, so the yaw itself. */
    public float getViewYRot(float partialTick) { return getYRot(); }
}
