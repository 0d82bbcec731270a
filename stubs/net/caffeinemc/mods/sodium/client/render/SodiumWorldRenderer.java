// Stand-in for Sodium (no registry serves it): the world renderer; the host has none, so instanceNullable() is null.
package net.caffeinemc.mods.sodium.client.render;

public class SodiumWorldRenderer {
    private SodiumWorldRenderer() {}

    public static SodiumWorldRenderer instanceNullable() { return null; }

    public void scheduleRebuildForChunks(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, boolean important) {}
}
