// Stand-in for Mojang's blaze3d (no registry serves it): a stack of model transforms; the host hands one to renderers.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;

public class PoseStack {
    private final Pose pose = new Pose(new Matrix4f());

    /** The current transform. */
    public Pose last() { return pose; }

    /** One transform: the position matrix vertices are multiplied by. */
    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) { this.pose = pose; }

        public Matrix4f pose() { return pose; }
    }
}
