package com.garmera.engine.channel;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.irisshaders.iris.gl.texture.TextureAccess;

/**
 * The custom textures ("channels") the engine offers a shader pack, by sampler name in
 * registration order. A supplier only runs when the texture is handed over, so registering loads
 * no texture class.
 */
public final class ChannelRegistry {

    /** One channel; {@code wide} marks 16-bit texels. */
    public record Channel(String name, Supplier<TextureAccess> access, boolean wide) {}

    private static final Map<String, Channel> CHANNELS = new LinkedHashMap<>();
    /** Names declared wide before they were registered. */
    private static final Set<String> PENDING_WIDE = new HashSet<>();

    private ChannelRegistry() {}

    /** Adds a channel; registering a name again replaces its supplier and keeps its place. */
    public static synchronized void register(String name, Supplier<TextureAccess> access) {
        Channel old = CHANNELS.get(name);
        boolean wide = PENDING_WIDE.remove(name) || (old != null && old.wide());
        CHANNELS.put(name, new Channel(name, access, wide));
    }

    /** Marks a channel as 16-bit; may come before or after its registration. */
    public static synchronized void declareWide(String name) {
        Channel c = CHANNELS.get(name);
        if (c == null) PENDING_WIDE.add(name);
        else CHANNELS.put(name, new Channel(name, c.access(), true));
    }

    /** Snapshot of the channels in registration order. */
    public static synchronized List<Channel> all() {
        return List.copyOf(CHANNELS.values());
    }
}
