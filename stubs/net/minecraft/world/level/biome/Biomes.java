// Stand-in for Minecraft (no registry serves it): the biomes a small host world names, with their tags.
package net.minecraft.world.level.biome;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.tags.TagKey;

import static net.minecraft.tags.BiomeTags.IS_DEEP_OCEAN;
import static net.minecraft.tags.BiomeTags.IS_OCEAN;
import static net.minecraft.tags.BiomeTags.IS_RIVER;

public final class Biomes {
    private Biomes() {}

    private static final Map<String, Biome> BY_ID = new LinkedHashMap<>();

    public static final Biome PLAINS = add("plains");
    public static final Biome DESERT = add("desert");
    public static final Biome BEACH = add("beach");
    public static final Biome SNOWY_PLAINS = add("snowy_plains");
    public static final Biome OCEAN = add("ocean", IS_OCEAN);
    public static final Biome DEEP_OCEAN = add("deep_ocean", IS_OCEAN, IS_DEEP_OCEAN);
    public static final Biome WARM_OCEAN = add("warm_ocean", IS_OCEAN);
    public static final Biome FROZEN_OCEAN = add("frozen_ocean", IS_OCEAN);
    public static final Biome RIVER = add("river", IS_RIVER);
    public static final Biome FROZEN_RIVER = add("frozen_river", IS_RIVER);

    @SafeVarargs
    private static Biome add(String path, TagKey<Biome>... tags) {
        Biome b = new Biome("minecraft:" + path, Set.of(tags));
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
