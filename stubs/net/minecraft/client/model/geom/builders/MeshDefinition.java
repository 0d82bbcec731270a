// Stand-in for Minecraft (no registry serves it): a model's part tree as defined.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.PartPose;

public final class MeshDefinition {
    private final PartDefinition root = new PartDefinition(CubeListBuilder.create(), PartPose.offset(0, 0, 0));

    public PartDefinition getRoot() { return root; }
}
