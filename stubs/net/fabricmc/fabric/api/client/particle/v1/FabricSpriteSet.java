// Stand-in for Fabric API (no registry serves it): the sprite set handed to a mod's particle provider.
package net.fabricmc.fabric.api.client.particle.v1;

import net.minecraft.client.particle.SpriteSet;

public interface FabricSpriteSet extends SpriteSet {
}
