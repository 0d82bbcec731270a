// Stand-in for Minecraft (no registry serves it): a falling leaf (the host's leaf particles); the wind mixin targets it.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public class FallingLeavesParticle extends SingleQuadParticle {
    /** Stand-in facts: a leaf lives 100 ticks and falls slowly. */
    FallingLeavesParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z, 0.0, 0.0, 0.0, sprite);
        this.lifetime = 100;
        this.gravity = 0.25F;
    }

    @Override
    public Layer getLayer() { return Layer.OPAQUE; }
}
