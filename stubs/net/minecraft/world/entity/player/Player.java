// Stand-in for Minecraft (no registry serves it): a player entity.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    @Override
    public float getEyeHeight() { return 1.62f; }
}
