// Stand-in for Minecraft (no registry serves it): a biome is its id and the biome tags it is in.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;

public final class Biome {
    private final String id;
    private final Holder<Biome> holder;
    private final Precipitation precipitation;
    private final int grassColor, foliageColor;

    /** What falls from the sky in a biome. */
    public enum Precipitation { NONE, RAIN, SNOW }

    Biome(String id, Set<TagKey<Biome>> tags, Precipitation precipitation, int grassColor, int foliageColor) {
        this.id = id;
        this.holder = new Holder<>(this, tags);
        this.precipitation = precipitation;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
    }

    /** The biome's precipitation, at any height. */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) { return precipitation; }

    /** Stand-in plumbing for BiomeColors: the biome's grass and foliage colours, 0xRRGGBB. */
    public int grassColor() { return grassColor; }

    public int foliageColor() { return foliageColor; }

    /** Stand-in plumbing: the registry entry a level hands out for this biome. */
    public Holder<Biome> holder() { return holder; }

    @Override public String toString() { return id; }
}
