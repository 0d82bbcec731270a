// Stand-in for Minecraft (no registry serves it): a listener the host runs on each resource reload.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Host side: runs the listener over the reloaded resources. */
    void reload(SharedState state);

    /** What a reload hands its listeners: the reloaded resources. */
    final class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

        public ResourceManager resourceManager() { return resourceManager; }
    }
}
