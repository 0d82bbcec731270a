// Stand-in for Minecraft (no registry serves it): a player entity.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;

public class Player extends Entity {
    /** A standing player's eyes are 1.62 blocks above the feet. */
    public Player() { super(1.62); }
}
