// Stand-in for Minecraft (no registry serves it): the key of a registry entry, such as a dimension.
package net.minecraft.resources;

public final class ResourceKey<T> {
    private final Identifier identifier;

    private ResourceKey(Identifier identifier) { this.identifier = identifier; }

    /** Stand-in plumbing: the key named {@code identifier}. */
    public static <T> ResourceKey<T> of(Identifier identifier) { return new ResourceKey<>(identifier); }

    public Identifier identifier() { return identifier; }

    @Override public String toString() { return identifier.toString(); }
}
