// Stand-in for Iris (no registry serves it): the fog mode a uniform set is built for.
package net.irisshaders.iris.gl.state;

public enum FogMode {
}
