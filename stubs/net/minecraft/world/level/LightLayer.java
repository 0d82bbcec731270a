// Stand-in for Minecraft (no registry serves it): the kinds of light a level answers; only sky light here.
package net.minecraft.world.level;

public enum LightLayer {
    /** Light from the open sky. */
    SKY
}
