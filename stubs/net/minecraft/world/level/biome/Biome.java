// Stand-in for Minecraft (no registry serves it): a biome is its id and the biome tags it is in.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;

public final class Biome {
    private final String id;
    private final Holder<Biome> holder;

    Biome(String id, Set<TagKey<Biome>> tags) {
        this.id = id;
        this.holder = new Holder<>(this, tags);
    }

    /** Stand-in plumbing: the registry entry a level hands out for this biome. */
    public Holder<Biome> holder() { return holder; }

    @Override public String toString() { return id; }
}
