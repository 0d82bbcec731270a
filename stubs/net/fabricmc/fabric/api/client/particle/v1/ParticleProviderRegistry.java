// Stand-in for Fabric API (no registry serves it): keeps the particle providers mods register, by particle type.
package net.fabricmc.fabric.api.client.particle.v1;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Keeps each type's factory and builds its provider on the first lookup, caching it until the type
 * is registered again; Fabric API instead creates providers when the particle engine loads its
 * resources, with sprites taken from the particle atlas. No sprites are stitched here: each listed
 * texture only has its PNG checked, and a missing definition, sprite or texture list throws.
 */
public final class ParticleProviderRegistry {
    /** Makes a type's provider once its sprites are loaded. */
    public interface PendingParticleFactory<T extends ParticleOptions> {
        ParticleProvider<T> create(FabricSpriteSet sprites);
    }

    private static final ParticleProviderRegistry INSTANCE = new ParticleProviderRegistry();

    private final Map<ParticleType<?>, PendingParticleFactory<?>> pending = new ConcurrentHashMap<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> built = new ConcurrentHashMap<>();

    private ParticleProviderRegistry() {}

    public static ParticleProviderRegistry getInstance() { return INSTANCE; }

    public <T extends ParticleOptions> void register(ParticleType<T> type, PendingParticleFactory<T> factory) {
        pending.put(type, factory);
        built.remove(type);
    }

    /**
     * Host side (the particle engine): the provider of a type, made on first use with the sprites its
     * particle definition {@code <ns>:particles/<path>.json} lists (read through the resource manager);
     * null when none is registered.
     */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> ParticleProvider<T> provider(ParticleType<T> type) {
        PendingParticleFactory<T> factory = (PendingParticleFactory<T>) pending.get(type);
        if (factory == null) return null;
        return (ParticleProvider<T>) built.computeIfAbsent(type, t -> factory.create(loadSprites(t)));
    }

    /** Reads the type's particle definition; each texture "ns:name" is the sprite assets/ns/textures/particle/name.png. */
    private static FabricSpriteSet loadSprites(ParticleType<?> type) {
        Identifier id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
        if (id == null) throw new IllegalStateException("particle provider for an unregistered particle type");
        ResourceManager resources = Minecraft.getInstance().getResourceManager();
        Identifier def = Identifier.fromNamespaceAndPath(id.getNamespace(), "particles/" + id.getPath() + ".json");
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        try (InputStream in = resources.getResource(def).orElseThrow(() -> new IOException("missing")).open()) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (var e : json.getAsJsonArray("textures")) {
                String name = e.getAsString();
                Identifier tex = name.contains(":")
                        ? Identifier.fromNamespaceAndPath(name.substring(0, name.indexOf(':')), name.substring(name.indexOf(':') + 1))
                        : Identifier.withDefaultNamespace(name);
                Identifier png = Identifier.fromNamespaceAndPath(tex.getNamespace(), "textures/particle/" + tex.getPath() + ".png");
                if (resources.getResource(png).isEmpty()) throw new IOException("missing sprite " + png);
                sprites.add(new TextureAtlasSprite(tex));
            }
        } catch (IOException ex) {
            throw new IllegalStateException("particle definition " + def + ": " + ex.getMessage(), ex);
        }
        if (sprites.isEmpty()) throw new IllegalStateException("particle definition " + def + " lists no textures");
        return random -> sprites.get(random.nextInt(sprites.size()));
    }
}
