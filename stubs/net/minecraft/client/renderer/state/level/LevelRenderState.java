// Stand-in for Minecraft (no registry serves it): what a frame of the level is drawn from.
package net.minecraft.client.renderer.state.level;

public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
