package com.garmera.grass;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * Registry for short ground plants (grass / flowers / saplings / roots).
 *
 * A plant is claimed by a VANILLA block, not a texture; the sprite it is drawn
 * with is looked up in the block atlas by name.
 *
 * Per-plant fields:
 *   - {@link Mechanic}: its wind behaviour (sway scale and idle parameters).
 *   - {@code sprite} / {@code spriteTop}: the atlas sprites that are its silhouette.
 *   - {@code tinted}: whether the sprite is greyscale and multiplied by the
 *     biome foliage tint, like vanilla grass. Flowers are drawn in their own
 *     true colour.
 *
 * "Double" (two-block) plants occupy a bottom + upper block in the world; both
 * halves map to the same {@link Plant}, and {@link #isUpperHalf} tells them apart.
 */
public final class GroundCover {

    /**
     * Wind behaviour of a plant family: {@link #swayScale} scales its sway, and
     * {@link #idle} holds its eight idle parameters.
     */
    public enum Mechanic {
        /**
         * Constructor order is sway scale, then a1x, a1z, a2x, a2z, m2f0, m2f1, m2f2, m2f3. GRASS
         * leaves the last four idle slots at zero.
         */
        GRASS  (1.00f, 0.30f, 0.30f, 0.28f, 0.28f,  0f, 0f, 0f, 0f),
        /**
         * Sway scale is relative to GRASS: flowers sway 1.35 times as far, saplings 0.25 times.
         */
        FLOWER (1.35f, 0.25f, 0.25f, 0.22f, 0.22f,  0.0001f, 0f, 0.0001f, 0.0001f),
        SAPLING(0.25f, 0.80f, 0.40f, 0.80f, 0.60f,  0.0001f, 0.0001f, 0.0001f, 0.0001f);

        public final float   swayScale;
        public final float[] idle;

        Mechanic(float swayScale, float a1x, float a1z, float a2x, float a2z,
                 float m2f0, float m2f1, float m2f2, float m2f3) {
            this.swayScale = swayScale;
            // The idle slots keep the constructor order, indices 0 to 7. The array is shared by
            // every plant of the family, so writing into it changes all of them.
            this.idle      = new float[] { a1x, a1z, a2x, a2z, m2f0, m2f1, m2f2, m2f3 };
        }
    }

    /** A registered plant. */
    public static final class Plant {
        public final Mechanic   mechanic;
        /** True if the sprite is greyscale and multiplied by the biome foliage tint,
         *  like vanilla grass. False = the sprite is drawn in its own true colour (flowers). */
        public final boolean    tinted;
        /** Lower-half sprite (the whole plant, for single-block plants). */
        public final Identifier sprite;
        /** Upper-half sprite — double plants only ({@code _top}), else {@code null}. */
        public final Identifier spriteTop;

        Plant(Mechanic mechanic, boolean tinted, String spriteName, String spriteTopName) {
            this.mechanic        = mechanic;
            this.tinted          = tinted;
            // Names resolve in the minecraft namespace under block/, so "fern" becomes
            // minecraft:block/fern.
            this.sprite          = Identifier.withDefaultNamespace("block/" + spriteName);
            this.spriteTop       = spriteTopName == null ? null
                    : Identifier.withDefaultNamespace("block/" + spriteTopName);
        }
    }

    private GroundCover() {}

    /**
     * Keyed by Block, so every state of a block maps to one Plant. A second put for the same block
     * replaces the first. The map is filled only in the static initializer; class initialization
     * publishes it to all threads.
     */
    private static final Map<Block, Plant> PLANTS = new HashMap<>();

    private static void put(Block b, Mechanic m, boolean tinted, String sprite) {
        PLANTS.put(b, new Plant(m, tinted, sprite, null));
    }

    private static void put2(Block b, Mechanic m, boolean tinted, String name) {
        // For example, "tall_grass" yields the sprites tall_grass_bottom and tall_grass_top.
        PLANTS.put(b, new Plant(m, tinted, name + "_bottom", name + "_top"));
    }

    static {
        // ---- Single-block plants ------------------------------------------------
        put(Blocks.SHORT_GRASS,        Mechanic.GRASS,   true,  "short_grass");
        put(Blocks.FERN,               Mechanic.GRASS,   true,  "fern");
        put(Blocks.BUSH,               Mechanic.GRASS,   true,  "bush");
        // Mechanic and tint are independent: dry grass moves like grass but keeps its own colour.
        put(Blocks.SHORT_DRY_GRASS,    Mechanic.GRASS,   false, "short_dry_grass");

        // Flowers — drawn in their own colour (never tinted).
        put(Blocks.DANDELION,          Mechanic.FLOWER,  false, "dandelion");
        put(Blocks.POPPY,              Mechanic.FLOWER,  false, "poppy");
        put(Blocks.BLUE_ORCHID,        Mechanic.FLOWER,  false, "blue_orchid");
        put(Blocks.ALLIUM,             Mechanic.FLOWER,  false, "allium");
        put(Blocks.AZURE_BLUET,        Mechanic.FLOWER,  false, "azure_bluet");
        put(Blocks.RED_TULIP,          Mechanic.FLOWER,  false, "red_tulip");
        put(Blocks.ORANGE_TULIP,       Mechanic.FLOWER,  false, "orange_tulip");
        put(Blocks.WHITE_TULIP,        Mechanic.FLOWER,  false, "white_tulip");
        put(Blocks.PINK_TULIP,         Mechanic.FLOWER,  false, "pink_tulip");
        put(Blocks.OXEYE_DAISY,        Mechanic.FLOWER,  false, "oxeye_daisy");
        put(Blocks.CORNFLOWER,         Mechanic.FLOWER,  false, "cornflower");
        put(Blocks.LILY_OF_THE_VALLEY, Mechanic.FLOWER,  false, "lily_of_the_valley");
        put(Blocks.WITHER_ROSE,        Mechanic.FLOWER,  false, "wither_rose");
        put(Blocks.TORCHFLOWER,        Mechanic.FLOWER,  false, "torchflower");
        put(Blocks.CLOSED_EYEBLOSSOM,  Mechanic.FLOWER,  false, "closed_eyeblossom");
        put(Blocks.CACTUS_FLOWER,      Mechanic.FLOWER,  false, "cactus_flower");
        put(Blocks.GOLDEN_DANDELION,   Mechanic.FLOWER,  false, "golden_dandelion");

        // Saplings — own true colour.
        put(Blocks.OAK_SAPLING,        Mechanic.SAPLING, false, "oak_sapling");
        put(Blocks.SPRUCE_SAPLING,     Mechanic.SAPLING, false, "spruce_sapling");
        put(Blocks.BIRCH_SAPLING,      Mechanic.SAPLING, false, "birch_sapling");
        put(Blocks.JUNGLE_SAPLING,     Mechanic.SAPLING, false, "jungle_sapling");
        put(Blocks.ACACIA_SAPLING,     Mechanic.SAPLING, false, "acacia_sapling");
        put(Blocks.DARK_OAK_SAPLING,   Mechanic.SAPLING, false, "dark_oak_sapling");
        put(Blocks.CHERRY_SAPLING,     Mechanic.SAPLING, false, "cherry_sapling");
        put(Blocks.PALE_OAK_SAPLING,   Mechanic.SAPLING, false, "pale_oak_sapling");

        // Dead bush, nether sprouts and roots — own colour, sapling mechanic.
        put(Blocks.DEAD_BUSH,          Mechanic.SAPLING, false, "dead_bush");
        put(Blocks.NETHER_SPROUTS,     Mechanic.SAPLING, false, "nether_sprouts");
        put(Blocks.CRIMSON_ROOTS,      Mechanic.SAPLING, false, "crimson_roots");
        put(Blocks.WARPED_ROOTS,       Mechanic.SAPLING, false, "warped_roots");

        // ---- Double (two-block) plants: {name}_bottom + {name}_top sprites --------
        put2(Blocks.TALL_GRASS,       Mechanic.GRASS,  true,  "tall_grass");
        put2(Blocks.LARGE_FERN,       Mechanic.GRASS,  true,  "large_fern");
        put2(Blocks.LILAC,            Mechanic.FLOWER, false, "lilac");
        put2(Blocks.ROSE_BUSH,        Mechanic.FLOWER, false, "rose_bush");
        put2(Blocks.PEONY,            Mechanic.FLOWER, false, "peony");
    }

    /** True if this block is the UPPER half of a two-block plant (it maps to the
     *  same {@link Plant} as the lower half). */
    public static boolean isUpperHalf(BlockState state) {
        // hasProperty is checked first because getValue throws for a state without the property.
        // Single-block plants always answer false.
        return state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER;
    }

    public static Plant of(BlockState state) {
        // Returns null for blocks that are not registered. Both halves of a double plant return
        // the same Plant.
        return PLANTS.get(state.getBlock());
    }

    public static boolean isOwned(BlockState state) {
        return PLANTS.containsKey(state.getBlock());
    }

    /** Every registered plant. Used to resolve and bake the whole sprite set. */
    public static Collection<Plant> allPlants() {
        // This is a view of the registry map, not a copy; removing through it removes the plant.
        return PLANTS.values();
    }

    public static int count() {
        // Counts registered blocks. Each put creates its own Plant, so this equals the number of
        // plants.
        return PLANTS.size();
    }
}
