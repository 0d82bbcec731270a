package com.garmera.engine.util;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Ground height of a column of the client level: the Y of its top motion-blocking block, leaves
 * not counted (the ground cell; its top face is one above).
 */
public final class GroundHeights {
    private GroundHeights() {}

    /**
     * Ground height at (x, z), or {@link Integer#MIN_VALUE} when there is no level, the column's
     * chunk is not loaded, or the dimension has a ceiling (its heightmap would report the roof).
     */
    public static int at(int x, int z) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || level.dimensionType().hasCeiling()) return Integer.MIN_VALUE;
        LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
        if (chunk instanceof EmptyLevelChunk) return Integer.MIN_VALUE;
        return chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15);
    }
}
