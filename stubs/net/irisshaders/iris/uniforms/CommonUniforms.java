// Stand-in for Iris (no registry serves it): the uniforms every shader program gets, a target of the
// mod's mixins (which the stand-in host does not apply).
package net.irisshaders.iris.uniforms;

public final class CommonUniforms {
    private CommonUniforms() {}
}
