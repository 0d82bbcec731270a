// Stand-in for Minecraft (no registry serves it): the client's world, a plain Level.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Host-side API (all on {@link Level}; these are not Minecraft calls):
 * <ul>
 *   <li>{@code new ClientLevel()} — empty world, Y from {@link Level#MIN_Y} (-64), {@link Level#HEIGHT} (384) tall.</li>
 *   <li>{@code setBlock(x, y, z, state)} / {@code setBlock(pos, state)} — creates the chunk on first use.</li>
 *   <li>{@code setBiome(x, z, biome)} — biome of one column (default {@code Biomes.PLAINS}).</li>
 *   <li>{@code setRainLevel(f)}, {@code setDayTime(t)}, {@code tick()} (game time and day time +1).</li>
 *   <li>{@code chunks()} — every chunk created so far, for firing chunk-load events.</li>
 * </ul>
 */
public class ClientLevel extends Level {
    public ClientLevel() {}

    /** Told of every block set; does nothing here (the engine's mixin hooks it in the game). */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
}
