package com.garmera.wind;

import com.garmera.grass.WheatPalette;

import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * Chaff, straw or grain off ripe wheat. Its colour is a ripe-wheat texel ({@link WheatPalette},
 * between a base and a tip texel by the shading lean), untinted.
 */
public final class PlunderWheatParticle extends PlunderDebrisParticle {
    private final float texR, texG, texB;

    PlunderWheatParticle(ClientLevel world, double x, double y, double z,
            double vx, double vy, double vz, TextureAtlasSprite sprite, DebrisKind kind) {
        super(world, x, y, z, vx, vy, vz, sprite, kind);
        int base = WheatPalette.pickBaseTexel(this.paletteHash);
        int tip = WheatPalette.pickTipTexel(this.paletteHash);
        this.texR = lerp(base >> 16, tip >> 16);
        this.texG = lerp(base >> 8, tip >> 8);
        this.texB = lerp(base, tip);
        this.applyLiveColor();
    }

    /** Channel of two packed texels, blended by the shading lean, as 0..1. */
    private float lerp(int a, int b) {
        float ca = (a & 0xFF) / 255.0F, cb = (b & 0xFF) / 255.0F;
        return ca + (cb - ca) * this.shadeLean;
    }

    @Override
    protected void applyLiveColor() {
        this.setColor(this.texR, this.texG, this.texB);
    }

    /** Makes wheat pieces of one kind, each with a random sprite of the set. */
    public static final class Factory implements ParticleProvider<SimpleParticleType> {
        private final FabricSpriteSet sprites;
        private final DebrisKind kind;

        public Factory(FabricSpriteSet sprites, DebrisKind kind) {
            this.sprites = sprites;
            this.kind = kind;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel world, double x, double y, double z,
                double vx, double vy, double vz, RandomSource random) {
            return new PlunderWheatParticle(world, x, y, z, vx, vy, vz, this.sprites.get(random), this.kind);
        }
    }
}
