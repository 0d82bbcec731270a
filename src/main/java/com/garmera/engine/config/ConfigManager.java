package com.garmera.engine.config;

import com.garmera.engine.module.EngineModule;
import com.garmera.engine.module.EngineModules;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The engine's config file, {@code plunderlink.json} in the config folder: one JSON object holding
 * one section per module, keyed by {@link EngineModule#id()}. Settings changes call
 * {@link #markDirty()}; the file is written at the end of the client tick by {@link #saveIfDirty()}.
 */
public final class ConfigManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting()
            .serializeSpecialFloatingPointValues().create();

    private static volatile boolean loaded;
    private static volatile boolean dirty;
    private static volatile String lastError;

    private ConfigManager() {}

    /** The config file. */
    public static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("plunderlink.json");
    }

    /**
     * Reads the file and hands every registered module its section, or an empty object when the
     * section is missing or not an object. A missing file means all defaults. A file that cannot
     * be read or is not a JSON object also leaves every module at its defaults, and its error is
     * kept for {@link #lastError()}. Clears the dirty flag.
     */
    public static synchronized void load() {
        JsonObject root = new JsonObject();
        String error = null;
        Path f = file();
        if (Files.exists(f)) {
            try {
                JsonElement parsed = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8));
                if (parsed.isJsonObject()) root = parsed.getAsJsonObject();
                else error = f.getFileName() + " is not a JSON object";
            } catch (IOException | JsonParseException e) {
                error = message(e);
            }
        }
        for (EngineModule m : EngineModules.all()) {
            JsonElement section = root.get(m.id());
            m.load(section != null && section.isJsonObject() ? section.getAsJsonObject() : new JsonObject());
        }
        lastError = error;
        loaded = error == null;
        dirty = false;
    }

    /**
     * Writes every module's section to the file through a temporary file moved into place, and
     * clears the dirty flag. A failure is kept for {@link #lastError()} (and the flag still
     * cleared, so a failing disk is not retried every tick); a success clears the last error.
     */
    public static synchronized void save() {
        JsonObject root = new JsonObject();
        for (EngineModule m : EngineModules.all()) {
            JsonObject section = new JsonObject();
            m.save(section);
            root.add(m.id(), section);
        }
        Path f = file();
        try {
            Path dir = f.toAbsolutePath().getParent();
            if (dir != null) Files.createDirectories(dir);
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(root), StandardCharsets.UTF_8);
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
            lastError = null;
        } catch (IOException e) {
            lastError = message(e);
        }
        dirty = false;
    }

    /** Saves if something changed since the last load or save; called at every client tick end. */
    public static void saveIfDirty() {
        if (dirty) save();
    }

    /** Marks the settings as changed. */
    public static void markDirty() { dirty = true; }

    public static boolean isDirty() { return dirty; }

    /** True when the last {@link #load()} read the file, or found none. */
    public static boolean isLoaded() { return loaded; }

    /** Message of the last failed load or save, or null when the last one went fine. */
    public static String lastError() { return lastError; }

    private static String message(Exception e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
