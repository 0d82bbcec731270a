// Stand-in for Minecraft (no registry serves it): the outcome of a use; PASS lets the next handler have it.
package net.minecraft.world;

public enum InteractionResult { PASS }
