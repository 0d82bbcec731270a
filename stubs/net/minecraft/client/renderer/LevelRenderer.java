// Stand-in for Minecraft (no registry serves it): the level renderer; the host builds no chunk
// meshes, so it only answers the light a block is drawn with.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    /** Asks every chunk mesh to be rebuilt: the host has none. */
    public void allChanged() {}

    /**
     * The packed light a block is drawn with: sky light in bits 20..23, block light in bits 4..7.
     * The host spreads no block light: a block's own emission is its block light.
     */
    public static int getLightCoords(Level level, BlockPos pos) {
        int sky = level.getBrightness(LightLayer.SKY, pos);
        int block = level.getBlockState(pos).getLightEmission();
        return sky << 20 | block << 4;
    }
}
