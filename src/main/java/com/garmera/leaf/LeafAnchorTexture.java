package com.garmera.leaf;

import com.garmera.engine.texture.TextureBinding;

import java.util.function.IntSupplier;

import net.irisshaders.iris.gl.sampler.GlSampler;
import net.irisshaders.iris.gl.texture.TextureAccess;
import net.irisshaders.iris.gl.texture.TextureType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.system.MemoryUtil;

/**
 * The structural-anchor distance field, channel <b>{@code mcw_woodDist}</b> (Iris
 * {@code plunderLeafAnchor} / {@code mcw_leafAnchor}): how far the leaves of each column around
 * the player are from the wood that holds them up, as the leaves themselves carry it (their
 * {@code distance} 1..7). A 64×64 RGBA8 texture in world space that wraps every 64 blocks
 * (texel = column {@code floorMod(x, 64)}, {@code floorMod(z, 64)}), covering the 64 columns
 * centred on the player.
 * <p>Channel map:
 * <ul>
 * <li>R = distance / 7 of the column's top leaf block (1/7 next to wood, 1 at the farthest).</li>
 * <li>A = 0xFF where the column is topped by leaves, 0 elsewhere (R is then 0).</li>
 * </ul>
 * Rebuilt when the player moves to another column or {@link #REFRESH_TICKS} game ticks have
 * passed since the last build.
 */
public final class LeafAnchorTexture {

    public static final LeafAnchorTexture INSTANCE = new LeafAnchorTexture();

    private static final int SIZE = 64;
    /** Highest leaf distance: leaves this far from wood are unanchored. */
    private static final int MAX_DISTANCE = 7;
    private static final long REFRESH_TICKS = 20L;

    private int glId = 0;
    private java.nio.ByteBuffer pixels = null;
    /** Nothing built into the current texture yet. */
    private boolean unbuilt = true;
    private ClientLevel builtLevel = null;
    private int builtX = Integer.MIN_VALUE;
    private int builtZ = Integer.MIN_VALUE;
    private long builtTick = 0L;

    private final TextureAccess access = new TextureAccess() {
        @Override
        public TextureType getType() {
            return TextureType.TEXTURE_2D;
        }

        @Override
        public IntSupplier getTextureId() {
            return LeafAnchorTexture.this::ensureId;
        }

        @Override
        public GlSampler getSampling() {
            return GlSampler.NEAREST_REPEAT;
        }
    };

    private LeafAnchorTexture() {}

    public TextureAccess access() {
        return access;
    }

    private int ensureId() {
        final int previousBinding = TextureBinding.save();
        try {
            if (glId == 0) {
                glId = GL11.glGenTextures();
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL12.GL_RGBA8, SIZE, SIZE, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (java.nio.ByteBuffer) null);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_REPEAT);
                GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, 0);
            }
            final Minecraft mc = Minecraft.getInstance();
            final ClientLevel level = mc.level;
            final LocalPlayer player = mc.player;
            final int px = player != null ? player.getBlockX() : 0;
            final int pz = player != null ? player.getBlockZ() : 0;
            final long tick = level != null ? level.getGameTime() : 0L;
            if (unbuilt || level != builtLevel || px != builtX || pz != builtZ || tick - builtTick >= REFRESH_TICKS) {
                build(level, px, pz);
                unbuilt = false;
                builtLevel = level;
                builtX = px;
                builtZ = pz;
                builtTick = tick;
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, glId);
                upload();
            }
        } finally {
            TextureBinding.restore(previousBinding);
        }
        return glId;
    }

    /** Fills the pixels for the 64 columns centred on (px, pz); all zero without a level. */
    private void build(final ClientLevel level, final int px, final int pz) {
        if (pixels == null) pixels = MemoryUtil.memAlloc(SIZE * SIZE * 4);
        MemoryUtil.memSet(pixels, 0);
        if (level == null) return;
        final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int z = pz - SIZE / 2; z < pz + SIZE / 2; z++) {
            for (int x = px - SIZE / 2; x < px + SIZE / 2; x++) {
                final LevelChunk chunk = level.getChunk(x >> 4, z >> 4);
                // Leaves block motion, so the motion-blocking top of a leafy column is its top leaf.
                final int top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
                final BlockState bs = level.getBlockState(mp.set(x, top, z));
                if (!bs.is(BlockTags.LEAVES)) continue;
                final int d = bs.getValue(BlockStateProperties.DISTANCE);
                final int i = (Math.floorMod(z, SIZE) * SIZE + Math.floorMod(x, SIZE)) * 4;
                pixels.put(i, (byte) Math.round(d * 255.0F / MAX_DISTANCE));
                pixels.put(i + 3, (byte) 0xFF);
            }
        }
    }

    /** Requires the texture bound. */
    private void upload() {
        pixels.clear();
        GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 1);
        GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
        GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
        GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, SIZE, SIZE, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
    }
}
