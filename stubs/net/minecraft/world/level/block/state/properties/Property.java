// Stand-in for Minecraft (no registry serves it): a named block-state property.
package net.minecraft.world.level.block.state.properties;

public final class Property<T> {
    private final String name;

    Property(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
