// Stand-in for Minecraft (no registry serves it): the volume the camera sees, from its view-projection matrix.
package net.minecraft.client.renderer.culling;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class Frustum {
    private final FrustumIntersection planes;
    private final double camX, camY, camZ;

    /** {@code viewProjection} maps camera-relative positions; the camera is at (camX, camY, camZ). */
    public Frustum(Matrix4f viewProjection, double camX, double camY, double camZ) {
        this.planes = new FrustumIntersection(viewProjection);
        this.camX = camX;
        this.camY = camY;
        this.camZ = camZ;
    }

    /** True when the world point is inside the volume. */
    public boolean pointInFrustum(double x, double y, double z) {
        return planes.testPoint((float) (x - camX), (float) (y - camY), (float) (z - camZ));
    }
}
