package com.garmera.engine.module;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered modules, kept sorted by {@link EngineModule#order()}. Modules with equal order
 * stay in registration order.
 */
public final class EngineModules {
    private static final List<EngineModule> MODULES = new ArrayList<>();

    private EngineModules() {}

    /** Adds a module after every registered module whose order is not greater. */
    public static synchronized void register(EngineModule module) {
        int i = MODULES.size();
        while (i > 0 && MODULES.get(i - 1).order() > module.order()) i--;
        MODULES.add(i, module);
    }

    /** Snapshot of the registered modules in order. */
    public static synchronized List<EngineModule> all() {
        return List.copyOf(MODULES);
    }
}
