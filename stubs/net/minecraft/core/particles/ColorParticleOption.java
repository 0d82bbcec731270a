// Stand-in for Minecraft (no registry serves it): particle options carrying an RGB colour.
package net.minecraft.core.particles;

public final class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    /**
     * The colour is kept as three floats, unlike Minecraft, which packs it into an 8-bit ARGB int.
     */
    private final float red, green, blue;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, float red, float green, float blue) {
        this.type = type;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float red, float green, float blue) {
        return new ColorParticleOption(type, red, green, blue);
    }

    @Override
    public ParticleType<ColorParticleOption> getType() { return type; }

    public float getRed() { return red; }
    public float getGreen() { return green; }
    public float getBlue() { return blue; }
}
