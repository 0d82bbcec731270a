// Stand-in for Minecraft (no registry serves it): which half of a two-block plant a block is.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf { UPPER, LOWER }
