// Stand-in for Minecraft (no registry serves it): the name of a tag within a registry.
package net.minecraft.tags;

public record TagKey<T>(String registry, String id) {
}
