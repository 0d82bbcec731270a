// Stand-in for Minecraft (no registry serves it): one part of a model, its rotation and its named children.
package net.minecraft.client.model.geom;

import java.util.Map;

public final class ModelPart {
    public float xRot;
    public float zRot;
    private final Map<String, ModelPart> children;

    public ModelPart(Map<String, ModelPart> children) { this.children = Map.copyOf(children); }

    public boolean hasChild(String name) { return children.containsKey(name); }

    public ModelPart getChild(String name) {
        ModelPart p = children.get(name);
        if (p == null) throw new java.util.NoSuchElementException("Can't find part " + name);
        return p;
    }
}
