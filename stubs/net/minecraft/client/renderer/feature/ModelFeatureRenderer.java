// Stand-in for Minecraft (no registry serves it): the model feature renderer; only its block-breaking overlay type is named.
package net.minecraft.client.renderer.feature;

public class ModelFeatureRenderer {
    /** The cracks drawn over a block being broken. */
    public static class CrumblingOverlay {
    }
}
