// Stand-in for Minecraft (no registry serves it): the client's world, a plain Level.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Host-side API (all on {@link Level}; these are not Minecraft calls):
 * <ul>
 *   <li>{@code new ClientLevel()} — empty world, Y from {@link Level#MIN_Y} (-64), {@link Level#HEIGHT} (384) tall.</li>
 *   <li>{@code setBlock(x, y, z, state)} / {@code setBlock(pos, state)} — creates the chunk on first use.</li>
 *   <li>{@code setBiome(x, z, biome)} — biome of one column (default {@code Biomes.PLAINS}).</li>
 *   <li>{@code setRainLevel(f)}, {@code setDayTime(t)}, {@code tick()} (game time and day time +1).</li>
 *   <li>{@code setDimension(key)} — the dimension the level is (default the overworld).</li>
 *   <li>{@code chunks()} — every chunk created so far, for firing chunk-load events.</li>
 *   <li>{@code addEntity(e)} — an entity now in the level (the host adds the player).</li>
 * </ul>
 */
public class ClientLevel extends Level {
    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    public ClientLevel() {}

    /** Host side: the entity is in the level. */
    public void addEntity(Entity entity) { entities.add(entity); }

    /** The entities other than {@code except} whose collision box meets {@code box}. */
    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && e.getBoundingBox().intersects(box)) out.add(e);
        return out;
    }

    @Override
    public boolean isClientSide() { return true; }

    /** Hands the particle to the client's particle engine. */
    public void addParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        Minecraft.getInstance().particleEngine.createParticle(options, x, y, z, vx, vy, vz);
    }

    /** The host plays no sound. */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {}

    /** Told of every block set; does nothing here (the engine's mixin hooks it in the game). */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
}
