// Stand-in for Fabric API (no registry serves it): keeps HUD elements in draw order; the host
// draws elements() each frame, first to last.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    /** Adds an element drawn after every element added before it. */
    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element " + id + " is already registered");
        ELEMENTS.put(id, element);
    }

    /** Host side: the elements in draw order. */
    public static synchronized List<HudElement> elements() { return List.copyOf(ELEMENTS.values()); }

    /** Host side: the ids, in the same order as elements(). */
    public static synchronized List<Identifier> ids() { return new ArrayList<>(ELEMENTS.keySet()); }
}
