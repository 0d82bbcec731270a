// Stand-in for Minecraft (no registry serves it): a lightning strike, an entity at the point it hits.
package net.minecraft.world.entity;

public class LightningBolt extends Entity {
}
