package com.garmera.heat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Maps a block state to a continuous heat intensity in {@code [0, 1]}, or {@code 0}
 * when the block is not a heat source. Values step down from the hottest (lava).
 *
 * <p>{@link #intensity(String, boolean)} is the primitive; it operates on a bare
 * path/lit pair. {@link #classify(BlockState)} is a thin adapter that resolves the
 * path and lit property from a live state.
 */
public final class HeatClassifier {

    /** Lava -- hottest heat source. */
    public static final float LAVA = 1.0f;
    /** Open flame (fire), lit campfires and lit furnaces. */
    public static final float FIRE = 0.8f;
    /** Soul fire and lit soul campfires. */
    public static final float SOUL_FIRE = 0.5f;
    /** Torches and lanterns. */
    public static final float TORCH = 0.5f;
    /** Magma block; weaker than open fire. */
    public static final float MAGMA = 0.4f;
    /** Soul torch / soul lantern -- less heat than flames. */
    public static final float SOUL_TORCH = 0.3f;
    /** Not a heat source. */
    public static final float NONE = 0.0f;

    private HeatClassifier() { }

    /**
     * Heat intensity for a block identified by its registry path (namespace stripped)
     * and, where the block has one, its {@code lit} state. This is the pure mapping
     * the classifier is built on.
     *
     * @param path registry path, e.g. {@code "campfire"}
     * @param lit  the {@code lit} property, or {@code true} when the block has none
     *             so always-on sources are not suppressed by an absent property
     */
    public static float intensity(String path, boolean lit) {
        // A null path counts as no source.
        if (path == null) return NONE;
        switch (path) {
            // Paths are matched exactly and case-sensitively. The namespace is already stripped,
            // so the same path under any namespace gets the same value.
            case "lava", "flowing_lava", "lava_cauldron":
                return LAVA;
            case "fire":
                return FIRE;
            case "campfire", "furnace", "blast_furnace", "smoker":
                // An unlit campfire or furnace gives no heat. Blocks without the property arrive
                // here as lit.
                return lit ? FIRE : NONE;
            case "soul_fire":
                return SOUL_FIRE;
            case "soul_campfire":
                return lit ? SOUL_FIRE : NONE;
            case "torch", "wall_torch", "lantern":
                return TORCH;
            case "magma_block":
                return MAGMA;
            case "soul_torch", "soul_wall_torch", "soul_lantern":
                return SOUL_TORCH;
            default:
                return NONE;
        }
    }

    /** Convenience overload treating every recognised source as lit. */
    public static float intensity(String path) {
        // Because lit is true, campfires and furnaces count as hot here even when unlit.
        return intensity(path, true);
    }

    /** Heat intensity for a live block state; adapts {@link #intensity(String, boolean)}. */
    public static float classify(BlockState state) {
        // Any state whose fluid is tagged lava returns LAVA before the path lookup, whatever its
        // block.
        if (state.getFluidState().is(FluidTags.LAVA)) return LAVA;

        // getPath drops the namespace, so only the bare path reaches the switch.
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        boolean lit = !state.hasProperty(BlockStateProperties.LIT)
                || state.getValue(BlockStateProperties.LIT);
        return intensity(path, lit);
    }
}
