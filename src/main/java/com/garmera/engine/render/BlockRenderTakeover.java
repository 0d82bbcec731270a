package com.garmera.engine.render;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Lets a part draw some vanilla blocks itself: vanilla does not draw a block that a registered
 * predicate claims. The engine's mixin on the vanilla block renderer asks {@link #hides} for every
 * block it is about to draw; chunk meshes are built on worker threads, so the predicates are called
 * there.
 */
public final class BlockRenderTakeover {
    private BlockRenderTakeover() {}

    /** Claim predicates by id; registering an id again replaces its predicate. */
    private static final Map<String, Predicate<BlockState>> CLAIMS = new ConcurrentHashMap<>();

    /** Registers {@code claims} under {@code id}: vanilla does not draw a state it claims. */
    public static void register(String id, Predicate<BlockState> claims) {
        CLAIMS.put(id, claims);
    }

    /** True when some registered predicate claims the state, so vanilla skips drawing it. */
    public static boolean hides(BlockState state) {
        for (Predicate<BlockState> claims : CLAIMS.values()) {
            if (claims.test(state)) return true;
        }
        return false;
    }
}
