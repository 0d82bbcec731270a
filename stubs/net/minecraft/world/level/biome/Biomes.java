// Stand-in for Minecraft (no registry serves it): the biomes a small host world names, with their tags.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.tags.TagKey;

import static net.minecraft.tags.BiomeTags.IS_DEEP_OCEAN;
import static net.minecraft.tags.BiomeTags.IS_OCEAN;
import static net.minecraft.tags.BiomeTags.IS_RIVER;
import static net.minecraft.world.level.biome.Biome.Precipitation.NONE;
import static net.minecraft.world.level.biome.Biome.Precipitation.RAIN;
import static net.minecraft.world.level.biome.Biome.Precipitation.SNOW;

public final class Biomes {
    private Biomes() {}

    private static final Map<String, Biome> BY_ID = new LinkedHashMap<>();

    // Colours: the host's own picks, one grass and one foliage colour per climate.
    private static final int[] TEMPERATE = {0x7CBD4A, 0x5FA136}, DRY = {0xB5B35A, 0xA39E3C}, COLD = {0x82B39A, 0x63A07F};

    /**
     * Each constant here is a Biome object built in place, whereas Minecraft's Biomes holds
     * ResourceKey<Biome> values that are looked up in a registry.
     */
    public static final Biome PLAINS = add("plains", RAIN, TEMPERATE);
    public static final Biome DESERT = add("desert", NONE, DRY);
    public static final Biome BEACH = add("beach", RAIN, TEMPERATE);
    public static final Biome SNOWY_PLAINS = add("snowy_plains", SNOW, COLD);
    public static final Biome OCEAN = add("ocean", RAIN, TEMPERATE, IS_OCEAN);
    public static final Biome DEEP_OCEAN = add("deep_ocean", RAIN, TEMPERATE, IS_OCEAN, IS_DEEP_OCEAN);
    public static final Biome WARM_OCEAN = add("warm_ocean", RAIN, TEMPERATE, IS_OCEAN);
    public static final Biome FROZEN_OCEAN = add("frozen_ocean", SNOW, COLD, IS_OCEAN);
    public static final Biome RIVER = add("river", RAIN, TEMPERATE, IS_RIVER);
    public static final Biome FROZEN_RIVER = add("frozen_river", SNOW, COLD, IS_RIVER);

    @SafeVarargs
    private static Biome add(String path, Biome.Precipitation precipitation, int[] colors, TagKey<Biome>... tags) {
        Biome b = new Biome("minecraft:" + path, Set.of(tags), precipitation, colors[0], colors[1]);
        BY_ID.put("minecraft:" + path, b);
        return b;
    }

    /** Host-side: the biome named "minecraft:ocean" or "ocean". */
    public static Biome byId(String id) {
        Biome b = BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
        if (b == null) throw new IllegalArgumentException("unknown biome: " + id);
        return b;
    }
}
