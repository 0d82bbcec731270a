// Stand-in for Minecraft (no registry serves it): a particle drawn as one camera-facing quad of a sprite.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

public abstract class SingleQuadParticle extends Particle {
    /** The pass the quad is drawn in. */
    public enum Layer { OPAQUE, TRANSLUCENT }

    protected TextureAtlasSprite sprite;
    protected float quadSize = 0.1F;
    protected float rCol = 1.0F, gCol = 1.0F, bCol = 1.0F, alpha = 1.0F;
    protected float roll, oRoll;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z,
                                 double vx, double vy, double vz, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.setParticleSpeed(vx, vy, vz);
        this.sprite = sprite;
    }

    public float getQuadSize(float partialTick) { return this.quadSize; }

    protected void setColor(float r, float g, float b) {
        this.rCol = r;
        this.gCol = g;
        this.bCol = b;
    }

    public abstract Layer getLayer();
}
