// Stand-in for Minecraft (no registry serves it): a chunk as the level's readers see it.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements BlockGetter {
    /** One above the topmost block of column (localX, localZ) that counts for the type. */
    public abstract int getHeight(Heightmap.Types type, int localX, int localZ);
}
