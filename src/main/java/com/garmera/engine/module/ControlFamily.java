package com.garmera.engine.module;

import java.util.List;

/**
 * A group of related controls of one module, listed by control key. A pinned family is shown
 * before the others.
 */
public record ControlFamily(String id, List<String> keys, boolean pinned) {

    public ControlFamily {
        keys = List.copyOf(keys);
    }

    /** An ordinary family. */
    public static ControlFamily of(String id, String... keys) {
        return new ControlFamily(id, List.of(keys), false);
    }

    /** A family shown first. */
    public static ControlFamily pinned(String id, String... keys) {
        return new ControlFamily(id, List.of(keys), true);
    }
}
