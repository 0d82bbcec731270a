// Stand-in for Minecraft (no registry serves it): 16x16x16 block states of one chunk section.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    /** Index (y << 8 | z << 4 | x); null while the section is all air. */
    private BlockState[] states;
    private int nonAir;

    public boolean hasOnlyAir() { return nonAir == 0; }

    /** True if any block state in this section passes the test. */
    public boolean maybeHas(Predicate<BlockState> test) {
        if (states == null) return test.test(AIR);
        for (BlockState s : states) {
            if (test.test(s)) return true;
        }
        return false;
    }

    /** Local coordinates 0..15. */
    public BlockState getBlockState(int x, int y, int z) {
        return states == null ? AIR : states[y << 8 | z << 4 | x];
    }

    void setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) {
            if (state.isAir()) return;
            states = new BlockState[4096];
            java.util.Arrays.fill(states, AIR);
        }
        int i = y << 8 | z << 4 | x;
        if (!states[i].isAir()) nonAir--;
        if (!state.isAir()) nonAir++;
        states[i] = state;
    }
}
