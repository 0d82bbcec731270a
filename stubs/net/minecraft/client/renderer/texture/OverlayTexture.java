// Stand-in for Minecraft (no registry serves it): the overlay coordinate of an undamaged, unflashed model.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    private OverlayTexture() {}

    public static final int NO_OVERLAY = 0;
}
