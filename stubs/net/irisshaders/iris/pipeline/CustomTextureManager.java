// Stand-in for Iris (no registry serves it): holds the custom textures a shader pack can sample, by name.
package net.irisshaders.iris.pipeline;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import net.irisshaders.iris.gl.texture.TextureAccess;

public class CustomTextureManager {
    private final Object2ObjectMap<String, TextureAccess> irisCustomTextures = new Object2ObjectOpenHashMap<>();

    public Object2ObjectMap<String, TextureAccess> getIrisCustomTextures() { return irisCustomTextures; }
}
