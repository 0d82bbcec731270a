package com.garmera.engine.module;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One unit of the engine: it owns a section of the config file (under {@link #id()}), reports
 * status lines and builds its part of the settings screen.
 */
public interface EngineModule {

    /** Config section name; unique among modules. */
    String id();

    /** Name shown on the settings screen. */
    String displayName();

    /** Position among the modules, lower first. Modules without one go after the built-in ones. */
    default int order() { return 100; }

    /** Writes the module's settings into its (empty) section. */
    void save(JsonObject section);

    /**
     * Reads the module's settings from its section. The section is empty when the file has none,
     * so every setting takes its default.
     */
    void load(JsonObject section);

    /** Current state as a few short lines; may be empty. */
    List<String> status();

    /** Settings screen tab this module appears on, e.g. {@code "windlink"}. */
    String screenTab();

    /** Control key to the toggle key that greys it out while that toggle is on. */
    default Map<String, String> overrideGuards() { return Map.of(); }

    /** Cost of each control, by control key. */
    default Map<String, Cost> costs() { return Map.of(); }

    /** Groups of related controls. */
    default List<ControlFamily> families() { return List.of(); }

    /** Child control key to the parent toggle key it is nested under. */
    default Map<String, String> controlParents() { return Map.of(); }

    /** Control keys that only have an effect with a shader pack. */
    default Set<String> needsShader() { return Set.of(); }

    /** Adds this module's controls to the panel. */
    void buildScreen(EnginePanel panel);
}
