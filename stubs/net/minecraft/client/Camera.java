// Stand-in for Minecraft (no registry serves it): the first-person camera, at the camera entity's eyes.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    /** The camera entity's eye position, or the origin when there is none. */
    public Vec3 position() {
        Entity e = Minecraft.getInstance().getCameraEntity();
        return e != null ? e.getEyePosition() : new Vec3(0, 0, 0);
    }
}
