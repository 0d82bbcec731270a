// Stand-in for Minecraft (no registry serves it): what a sign is drawn from in one frame.
package net.minecraft.client.renderer.blockentity.state;

import com.mojang.math.Transformation;

public class SignRenderState {
    /** Where the board and the two text faces are drawn. */
    public SignTransformations transformations;

    public record SignTransformations(Transformation body, Transformation frontText, Transformation backText) {}
}
