// Stand-in for the Fabric loader (no registry serves it).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();
    Version getVersion();
}
