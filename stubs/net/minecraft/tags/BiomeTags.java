// Stand-in for Minecraft (no registry serves it): the biome tags the mod reads; members are listed in Biomes.
package net.minecraft.tags;

import net.minecraft.world.level.biome.Biome;

public final class BiomeTags {
    private BiomeTags() {}

    public static final TagKey<Biome> IS_OCEAN = new TagKey<>("biome", "minecraft:is_ocean");
    public static final TagKey<Biome> IS_DEEP_OCEAN = new TagKey<>("biome", "minecraft:is_deep_ocean");
    public static final TagKey<Biome> IS_RIVER = new TagKey<>("biome", "minecraft:is_river");
}
