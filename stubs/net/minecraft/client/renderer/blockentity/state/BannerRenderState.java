// Stand-in for Minecraft (no registry serves it): what a banner is drawn from in one frame.
package net.minecraft.client.renderer.blockentity.state;

public class BannerRenderState {
    /** The flag's swing input. */
    public float phase;
}
