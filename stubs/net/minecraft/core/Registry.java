// Stand-in for Minecraft (no registry serves it): the id each registered entry was given.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<T, Identifier> keys = new ConcurrentHashMap<>();

    /** Stand-in plumbing: called by the tables (e.g. Blocks) as they create entries. */
    public void register(Identifier id, T value) { keys.put(value, id); }

    /** Registers {@code value} under {@code id} in {@code registry}; returns the value. */
    public static <V, E extends V> E register(Registry<V> registry, Identifier id, E value) {
        registry.register(id, value);
        return value;
    }

    /** The entry's id, or null when it was never registered. */
    public Identifier getKey(T value) { return keys.get(value); }
}
