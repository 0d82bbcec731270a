// Stand-in for Minecraft (no registry serves it): a sprite named by its atlas and its texture.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

public record SpriteId(Identifier atlasLocation, Identifier texture) {}
