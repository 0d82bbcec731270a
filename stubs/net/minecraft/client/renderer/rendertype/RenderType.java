// Stand-in for Minecraft (no registry serves it): how a batch of vertices is drawn, by name and texture.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderType {
    private final String name;
    private final Identifier texture;

    RenderType(String name, Identifier texture) {
        this.name = name;
        this.texture = texture;
    }

    @Override public String toString() { return texture == null ? name : name + "(" + texture + ")"; }
}
