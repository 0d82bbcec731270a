// Stand-in for Iris (no registry serves it): a sampler's filter and wrap.
package net.irisshaders.iris.gl.sampler;

public final class GlSampler {
    public static final GlSampler LINEAR = new GlSampler(true, false);
    public static final GlSampler NEAREST = new GlSampler(false, false);
    public static final GlSampler LINEAR_REPEAT = new GlSampler(true, true);
    public static final GlSampler NEAREST_REPEAT = new GlSampler(false, true);

    public final boolean linear;
    public final boolean repeat;

    private GlSampler(boolean linear, boolean repeat) {
        this.linear = linear;
        this.repeat = repeat;
    }
}
