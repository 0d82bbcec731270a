// Stand-in for Iris (no registry serves it): what a custom texture hands to a shader pack.
package net.irisshaders.iris.gl.texture;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;

public interface TextureAccess {
    TextureType getType();
    IntSupplier getTextureId();
    GlSampler getSampling();
}
