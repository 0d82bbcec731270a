// Stand-in for Minecraft (no registry serves it): the render types the mod draws with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    private static final RenderType LINES = new RenderType("lines", null);

    /** Coloured lines with a per-vertex width. */
    public static RenderType lines() { return LINES; }

    /** Entity quads over a texture; transparent texels are cut out. */
    public static RenderType entityCutout(Identifier texture) { return new RenderType("entity_cutout", texture); }

    /** Entity quads over a texture, cut out and drawn from both sides. */
    public static RenderType entityCutoutNoCull(Identifier texture) { return new RenderType("entity_cutout_no_cull", texture); }

    /** Translucent entity quads over a texture. */
    public static RenderType entityTranslucent(Identifier texture) { return new RenderType("entity_translucent", texture); }
}
