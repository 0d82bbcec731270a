package com.garmera.wind.viz;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

/**
 * Render types for the wind visualizer. Streamlines use the vanilla {@link RenderTypes#lines()} type, so {@link #depthTested} and
 * {@link #throughWalls} return the SAME instance; both accessors remain for the renderer's call sites. Arrowheads use a translucent
 * entity render type over a plain white texture.
 */
public final class WindVizRenderType {

    private WindVizRenderType() {}

    /**
     * The texture is plain white, so the vertex colour alone decides the arrow colour.
     */
    static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("plunderlink", "textures/wind/windviz_white.png");

    /**
     * Built once at class initialisation and shared by both streamline accessors.
     */
    private static final RenderType STREAMLINES = RenderTypes.lines();

    /**
     * Created once and reused for every arrow draw, not rebuilt per frame.
     */
    private static final RenderType ARROWS = RenderTypes.entityTranslucent(TEXTURE);

    /** The streamline RenderType; the vanilla line type. */
    public static RenderType depthTested() {
        return STREAMLINES;
    }

    /** Kept as a separate accessor for the renderer's call sites; returns the same line type. */
    public static RenderType throughWalls() {
        return STREAMLINES;
    }

    public static RenderType arrows() {
        return ARROWS;
    }
}
