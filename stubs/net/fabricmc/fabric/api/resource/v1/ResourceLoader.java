// Stand-in for Fabric API (no registry serves it): keeps the reload listeners mods register per pack type and runs
// them when the host reloads its resources.
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ResourceLoader {
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    private ResourceLoader() {}

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, t -> new ResourceLoader());
    }

    public void registerReloadListener(Identifier id, PreparableReloadListener listener) {
        listeners.put(id, listener);
    }

    /** Host side: a resource reload runs every registered listener, in order. */
    public void reload(ResourceManager resources) {
        PreparableReloadListener.SharedState state = new PreparableReloadListener.SharedState(resources);
        for (PreparableReloadListener l : listeners.values()) l.reload(state);
    }
}
