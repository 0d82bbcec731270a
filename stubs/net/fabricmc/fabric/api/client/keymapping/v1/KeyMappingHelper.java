// Stand-in for Fabric API (no registry serves it): keeps the mod's key mappings so the host can
// find one by key name ("F6") or mapping name and press() it.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();

    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        if (find(mapping.getName()).isPresent()) {
            throw new IllegalArgumentException("Key mapping " + mapping.getName() + " is already registered");
        }
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** Host side: every registered mapping, in registration order. */
    public static synchronized List<KeyMapping> mappings() { return List.copyOf(MAPPINGS); }

    /** Host side: the first mapping whose name or bound key name ("F6", case ignored) matches. */
    public static synchronized Optional<KeyMapping> find(String name) {
        return MAPPINGS.stream()
                .filter(m -> m.getName().equals(name) || m.keyName().equalsIgnoreCase(name))
                .findFirst();
    }
}
