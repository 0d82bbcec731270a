// Stand-in for Minecraft (no registry serves it): a registry entry with the tags it belongs to.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.tags.TagKey;

public final class Holder<T> {
    private final T value;
    private final Set<TagKey<T>> tags;

    public Holder(T value, Set<TagKey<T>> tags) {
        this.value = value;
        this.tags = Set.copyOf(tags);
    }

    public T value() { return value; }

    public boolean is(TagKey<T> tag) { return tags.contains(tag); }

    /** True if this is the entry for {@code entry} (e.g. {@code Biomes.DESERT}). */
    public boolean is(T entry) { return value == entry; }
}
