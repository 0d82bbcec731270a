// Stand-in for Minecraft (no registry serves it): what a hanging sign is drawn from in one frame.
package net.minecraft.client.renderer.blockentity.state;

public class HangingSignRenderState extends SignRenderState {
}
