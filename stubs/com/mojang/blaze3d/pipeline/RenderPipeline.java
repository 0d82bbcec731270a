// Stand-in for Mojang's blaze3d render pipeline (no registry serves it): just a name to print.
package com.mojang.blaze3d.pipeline;

public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
