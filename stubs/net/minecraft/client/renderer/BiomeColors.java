// Stand-in for Minecraft (no registry serves it): the biome tint of grass and foliage at a position.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class BiomeColors {
    private BiomeColors() {}

    /** The grass colour of the biome at the position, 0xRRGGBB. */
    public static int getAverageGrassColor(Level level, BlockPos pos) {
        return level.getBiome(pos).value().grassColor();
    }

    /** The foliage colour of the biome at the position, 0xRRGGBB. */
    public static int getAverageFoliageColor(Level level, BlockPos pos) {
        return level.getBiome(pos).value().foliageColor();
    }
}
