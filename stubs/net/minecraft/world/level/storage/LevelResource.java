// Stand-in for Minecraft (no registry serves it): a place inside a saved world's folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    /** The world folder itself. */
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) { this.id = id; }

    /** Stand-in plumbing: the path inside the world folder. */
    public String id() { return id; }
}
