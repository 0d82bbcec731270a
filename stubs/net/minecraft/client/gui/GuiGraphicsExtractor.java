// Stand-in for Minecraft's GUI draw recorder (no registry serves it): prints each draw call to
// System.out, one line per call, with the pose when it is not the identity.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;
import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;

import java.util.Locale;

/**
 * Prints each text or blit call as one line, adding the pose when it is not the identity.
 */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }
    public int guiHeight() { return guiHeight; }

    public Matrix3x2fStack pose() { return pose; }

    /**
     * Nothing is drawn or queued here, unlike Minecraft, which records the text for rendering.
     */
    public void text(Font font, String text, int x, int y, int color, boolean dropShadow) {
        print(String.format("text \"%s\" at %d,%d colour 0x%08X%s", text, x, y, color, dropShadow ? " shadow" : ""));
    }

    public void blit(RenderPipeline pipeline, Identifier sprite, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight, int color) {
        print(String.format(Locale.ROOT, "blit %s at %d,%d size %dx%d uv %.1f,%.1f of %dx%d colour 0x%08X pipeline %s",
                sprite, x, y, width, height, u, v, textureWidth, textureHeight, color, pipeline));
    }

    private void print(String line) {
        Matrix3x2f m = pose;
        boolean identity = m.m00 == 1f && m.m01 == 0f && m.m10 == 0f && m.m11 == 1f && m.m20 == 0f && m.m21 == 0f;
        System.out.println("[gui] " + line + (identity ? "" : String.format(Locale.ROOT,
                " pose [%.3f %.3f %.3f %.3f %.2f %.2f]", m.m00, m.m01, m.m10, m.m11, m.m20, m.m21)));
    }
}
