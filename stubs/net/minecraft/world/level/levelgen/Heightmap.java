// Stand-in for Minecraft (no registry serves it): the heightmap kinds a chunk answers.
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    private Heightmap() {}

    public enum Types {
        /** Topmost block that blocks motion or holds a fluid. */
        MOTION_BLOCKING,
        /** As MOTION_BLOCKING, leaves not counted. */
        MOTION_BLOCKING_NO_LEAVES,
        /** Topmost block that is not air. */
        WORLD_SURFACE
    }
}
