// Stand-in for Minecraft (no registry serves it): the camera as the frame sees it.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    /** Camera position in the world. */
    public Vec3 pos;
    /** Camera pitch and yaw in degrees. */
    public float xRot, yRot;
    /** What the camera sees, or null (the host culls nothing). */
    public Frustum cullFrustum;
}
