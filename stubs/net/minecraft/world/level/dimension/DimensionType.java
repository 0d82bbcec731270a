// Stand-in for Minecraft (no registry serves it): the facts of a dimension the mod reads.
package net.minecraft.world.level.dimension;

public final class DimensionType {
    private final boolean hasCeiling;

    /** Stand-in plumbing: made by the level. */
    public DimensionType(boolean hasCeiling) { this.hasCeiling = hasCeiling; }

    /** True for a roofed dimension (the Nether). */
    public boolean hasCeiling() { return hasCeiling; }
}
