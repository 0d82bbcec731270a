package com.garmera.engine.module;

/**
 * Entrypoint ({@code "plunderengine"} in fabric.mod.json) through which a mod hands its modules to
 * the engine. The engine calls every one of them once at client start, before the config is loaded.
 */
@FunctionalInterface
public interface PlunderEngineInit {

    /** Registers this mod's modules, usually with {@link EngineModules#register(EngineModule)}. */
    void registerModules();
}
