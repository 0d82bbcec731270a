// Stand-in for the Fabric loader (no registry serves it). It reads fabric.mod.json from the
// classpath for the entrypoints and this mod's container. Other mods are "loaded" when listed in
// the system property plunderlink.mods ("iris,sodium" or "sodium@0.8.2"); the config folder is
// the system property plunderlink.configDir (default "config").
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private JsonObject modJson;

    public static FabricLoader getInstance() { return INSTANCE; }

    private synchronized JsonObject modJson() {
        if (modJson == null) {
            try (InputStream in = FabricLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
                if (in == null) throw new IllegalStateException("fabric.mod.json is not on the classpath");
                modJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return modJson;
    }

    /** Mod id to version, for this mod and the ones named in plunderlink.mods. */
    private Map<String, String> mods() {
        Map<String, String> mods = new TreeMap<>();
        mods.put(modJson().get("id").getAsString(), modJson().get("version").getAsString());
        for (String m : System.getProperty("plunderlink.mods", "").split(",")) {
            m = m.trim();
            if (m.isEmpty()) continue;
            int at = m.indexOf('@');
            mods.put(at < 0 ? m : m.substring(0, at), at < 0 ? "1.0.0" : m.substring(at + 1));
        }
        return mods;
    }

    public boolean isModLoaded(String id) { return mods().containsKey(id); }

    public Optional<ModContainer> getModContainer(String id) {
        String version = mods().get(id);
        if (version == null) return Optional.empty();
        ModMetadata meta = new ModMetadata() {
            @Override public String getId() { return id; }
            @Override public Version getVersion() { return Version.parse(version); }
        };
        return Optional.of(() -> meta);
    }

    /** Instances of the classes listed under entrypoints.KEY, in order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> out = new ArrayList<>();
        JsonObject eps = modJson().getAsJsonObject("entrypoints");
        if (eps == null || !eps.has(key)) return out;
        for (JsonElement e : eps.getAsJsonArray(key)) {
            String name = e.isJsonObject() ? e.getAsJsonObject().get("value").getAsString() : e.getAsString();
            try {
                out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot create entrypoint " + name, ex);
            }
        }
        return out;
    }

    public Path getConfigDir() { return Path.of(System.getProperty("plunderlink.configDir", "config")); }

    public Path getGameDir() { return getConfigDir().toAbsolutePath().getParent(); }
}
