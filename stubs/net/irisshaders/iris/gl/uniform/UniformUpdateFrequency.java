// Stand-in for Iris (no registry serves it): how often a uniform's value is read.
package net.irisshaders.iris.gl.uniform;

public enum UniformUpdateFrequency {
    ONCE,
    PER_FRAME
}
