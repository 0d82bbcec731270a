// Stand-in for Minecraft (no registry serves it): the one-value type, for models that take no state.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
