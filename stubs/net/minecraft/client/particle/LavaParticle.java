// Stand-in for Minecraft (no registry serves it): a lava spark particle; only named as a wind mixin target.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class LavaParticle extends SingleQuadParticle {
    protected LavaParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z, 0.0, 0.0, 0.0, sprite);
    }
}
