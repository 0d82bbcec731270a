// Stand-in for Iris (no registry serves it).
package net.irisshaders.iris.gl.texture;

public enum TextureType { TEXTURE_1D, TEXTURE_2D, TEXTURE_3D }
