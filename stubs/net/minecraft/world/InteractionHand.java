// Stand-in for Minecraft (no registry serves it): the two hands, in the order a use tries them.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
