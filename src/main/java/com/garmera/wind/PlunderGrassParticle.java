package com.garmera.wind;

import com.garmera.grass.GrassPalette;

import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * A piece of grass in the wind. Its colour is a grass-texture texel ({@link GrassPalette}, between
 * a base and a tip texel by the shading lean) times the biome tint set by {@link #tint}.
 */
public final class PlunderGrassParticle extends PlunderDebrisParticle {
    private final float texR, texG, texB;
    private float tintR = 1.0F, tintG = 1.0F, tintB = 1.0F;

    PlunderGrassParticle(ClientLevel world, double x, double y, double z,
            double vx, double vy, double vz, TextureAtlasSprite sprite, DebrisKind kind) {
        super(world, x, y, z, vx, vy, vz, sprite, kind);
        int base = GrassPalette.pickBaseTexel(this.paletteHash);
        int tip = GrassPalette.pickTipTexel(this.paletteHash);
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

    /** Biome tint (0..1 per channel) multiplied into the texel colour. */
    public void tint(float r, float g, float b) {
        this.tintR = r;
        this.tintG = g;
        this.tintB = b;
        this.applyLiveColor();
    }

    @Override
    protected void applyLiveColor() {
        this.setColor(this.texR * this.tintR, this.texG * this.tintG, this.texB * this.tintB);
    }

    /** Makes grass pieces of one kind, each with a random sprite of the set. */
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
            return new PlunderGrassParticle(world, x, y, z, vx, vy, vz, this.sprites.get(random), this.kind);
        }
    }
}
