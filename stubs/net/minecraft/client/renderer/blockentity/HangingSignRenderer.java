// Stand-in for Minecraft (no registry serves it): the hanging-sign block-entity renderer, a target of the wind mixins (which the
// stand-in host does not apply).
package net.minecraft.client.renderer.blockentity;

public class HangingSignRenderer {
}
