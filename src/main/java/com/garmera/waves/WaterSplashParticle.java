package com.garmera.waves;

import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * A splash drop: a droplet thrown up by a {@link WaterRipples} splash. It keeps the velocity it was
 * spawned with, falls under gravity and is gone when it lands or after a short life.
 */
public final class WaterSplashParticle extends SingleQuadParticle {

    WaterSplashParticle(ClientLevel world, double x, double y, double z, double vx, double vy, double vz,
                        TextureAtlasSprite sprite) {
        super(world, x, y, z, vx, vy, vz, sprite);
        this.setParticleSpeed(vx, vy, vz);
        this.gravity = 1.0f;
        this.friction = 0.96f;
        // 10..19 ticks: the drop is up and down again in about a second.
        this.lifetime = 10 + this.random.nextInt(10);
        this.quadSize = 0.04f + this.random.nextFloat() * 0.04f;
        this.setSize(0.02f, 0.02f);
        // pale water blue, a little see-through
        this.setColor(0.78f, 0.88f, 1.0f);
        this.alpha = 0.8f;
    }

    @Override
    public SingleQuadParticle.Layer getLayer() {
        return SingleQuadParticle.Layer.TRANSLUCENT;
    }

    @Override
    public void tick() {
        super.tick();
        // A drop that reaches the ground or the water is spent.
        if (this.onGround) this.remove();
    }

    /** The sprite set gives a random drop sprite. */
    public static final class Factory implements ParticleProvider<SimpleParticleType> {
        private final FabricSpriteSet sprites;

        public Factory(FabricSpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel world, double x, double y, double z,
                                       double vx, double vy, double vz, RandomSource random) {
            return new WaterSplashParticle(world, x, y, z, vx, vy, vz, this.sprites.get(random));
        }
    }
}
