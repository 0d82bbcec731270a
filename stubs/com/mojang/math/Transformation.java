// Stand-in for Mojang's math (no registry serves it): a fixed model transform, one matrix.
package com.mojang.math;

import org.joml.Matrix4f;

public final class Transformation {
    private final Matrix4f matrix;

    public Transformation(Matrix4f matrix) { this.matrix = new Matrix4f(matrix); }

    /** A copy of the matrix. */
    public Matrix4f getMatrix() { return new Matrix4f(matrix); }
}
