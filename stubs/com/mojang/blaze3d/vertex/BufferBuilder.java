// Stand-in for Mojang's blaze3d (no registry serves it): a vertex consumer that keeps what it is
// given, so the host can report what a renderer drew.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class BufferBuilder implements VertexConsumer {
    /** One vertex: its position after the pose, and its colour as 0xAARRGGBB. */
    public record Vertex(float x, float y, float z, int argb) {}

    private final List<Vertex> vertices = new ArrayList<>();

    @Override
    public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f p = pose.pose().transformPosition(x, y, z, new Vector3f());
        vertices.add(new Vertex(p.x, p.y, p.z, 0xFFFFFFFF));
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        Vertex v = vertices.remove(vertices.size() - 1);
        vertices.add(new Vertex(v.x(), v.y(), v.z(), (a & 255) << 24 | (r & 255) << 16 | (g & 255) << 8 | (b & 255)));
        return this;
    }

    @Override public VertexConsumer setUv(float u, float v) { return this; }

    @Override public VertexConsumer setOverlay(int overlay) { return this; }

    @Override public VertexConsumer setLight(int light) { return this; }

    @Override public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) { return this; }

    @Override public VertexConsumer setLineWidth(float width) { return this; }

    /** Host side: the vertices written so far, in order. */
    public List<Vertex> vertices() { return List.copyOf(vertices); }
}
