package com.garmera.engine.texture;

import org.lwjgl.opengl.GL11;

/**
 * Saves and restores the GL_TEXTURE_2D binding around an upload, so the renderer's binding is left
 * as it was.
 */
public final class TextureBinding {
    private TextureBinding() {}

    /** The texture currently bound to GL_TEXTURE_2D. */
    public static int save() {
        return GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    }

    /** Binds {@code id} to GL_TEXTURE_2D again. */
    public static void restore(int id) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
    }
}
