// Stand-in for Minecraft (no registry serves it): block to biome-cell (4 blocks) coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }
}
