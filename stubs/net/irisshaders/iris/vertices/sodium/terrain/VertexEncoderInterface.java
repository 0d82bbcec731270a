// Stand-in for Iris (no registry serves it): lets a caller replace the block id written into vertices.
package net.irisshaders.iris.vertices.sodium.terrain;

public interface VertexEncoderInterface {
    void overrideBlock(int block);

    void restoreBlock();
}
