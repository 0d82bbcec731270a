// Stand-in for Minecraft (no registry serves it): the loaded resource packs. The host's one pack is
// the classpath: "namespace:path" is the file assets/namespace/path.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    /** Stand-in plumbing: the host's classpath pack. */
    ResourceManager CLASSPATH = id -> {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader.getResource(path) == null) return Optional.empty();
        return Optional.of(() -> loader.getResourceAsStream(path));
    };
}
