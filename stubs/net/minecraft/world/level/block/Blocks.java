// Stand-in for Minecraft (no registry serves it): the blocks of a small host world, one row of facts each.
package net.minecraft.world.level.block;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    private Blocks() {}

    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();
    /** Property defaults of leaves (far from any log until the world file says otherwise). */
    private static final Map<Property<?>, Object> LEAF = Map.of(BlockStateProperties.DISTANCE, 7);
    /** Property defaults of two-block plants (the lower half until the world file says upper). */
    private static final Map<Property<?>, Object> DOUBLE = Map.of(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER);

    // "collides" also means "blocks motion" (heightmaps) for every block here.
    //                                         id                  fluid         light solidRender collides tags
    public static final Block AIR               = add("air",               Fluids.EMPTY, 0,  false, false);
    public static final Block STONE             = add("stone",             Fluids.EMPTY, 0,  true,  true);
    public static final Block DIRT              = add("dirt",              Fluids.EMPTY, 0,  true,  true);
    public static final Block COARSE_DIRT       = add("coarse_dirt",       Fluids.EMPTY, 0,  true,  true);
    /**
     * No SNOWY property is given here, so the grass block has a single state, unlike Minecraft's
     * grass block.
     */
    public static final Block GRASS_BLOCK       = add("grass_block",       Fluids.EMPTY, 0,  true,  true);
    public static final Block SAND              = add("sand",              Fluids.EMPTY, 0,  true,  true);
    public static final Block RED_SAND          = add("red_sand",          Fluids.EMPTY, 0,  true,  true);
    public static final Block SUSPICIOUS_SAND   = add("suspicious_sand",   Fluids.EMPTY, 0,  true,  true);
    public static final Block GRAVEL            = add("gravel",            Fluids.EMPTY, 0,  true,  true);
    public static final Block SUSPICIOUS_GRAVEL = add("suspicious_gravel", Fluids.EMPTY, 0,  true,  true);
    /**
     * Water and lava get no LEVEL property here, so each has one state; in Minecraft both carry a
     * LEVEL property from 0 to 15.
     */
    public static final Block WATER             = add("water",             Fluids.WATER, 0,  false, false);
    public static final Block LAVA              = add("lava",              Fluids.LAVA,  15, false, false);
    public static final Block OAK_LOG           = add("oak_log",           Fluids.EMPTY, 0,  true,  true);
    /**
     * Leaves here carry only DISTANCE; in Minecraft they also have PERSISTENT and WATERLOGGED, and
     * membership of the LEAVES tag comes from data packs instead of being fixed on the block.
     */
    public static final Block OAK_LEAVES        = add("oak_leaves",        Fluids.EMPTY, 0,  false, true, LEAF, BlockTags.LEAVES);
    public static final Block SHORT_GRASS       = plant("short_grass");
    public static final Block BAMBOO            = add("bamboo",            Fluids.EMPTY, 0,  false, true);
    public static final Block BAMBOO_SAPLING    = add("bamboo_sapling",    Fluids.EMPTY, 0,  false, false);
    public static final Block TORCH             = add("torch",             Fluids.EMPTY, 14, false, false);
    public static final Block FIRE              = add("fire",              Fluids.EMPTY, 15, false, false);
    public static final Block GLASS             = add("glass",             Fluids.EMPTY, 0,  false, true);
    public static final Block TALL_GRASS        = plant("tall_grass", DOUBLE);
    public static final Block FERN              = plant("fern");
    public static final Block LARGE_FERN        = plant("large_fern", DOUBLE);
    public static final Block BIRCH_LEAVES      = add("birch_leaves",      Fluids.EMPTY, 0,  false, true, LEAF, BlockTags.LEAVES);
    public static final Block SPRUCE_LEAVES     = add("spruce_leaves",     Fluids.EMPTY, 0,  false, true, LEAF, BlockTags.LEAVES);
    public static final Block CHERRY_LEAVES     = add("cherry_leaves",     Fluids.EMPTY, 0,  false, true, LEAF, BlockTags.LEAVES);
    public static final Block PALE_OAK_LEAVES   = add("pale_oak_leaves",   Fluids.EMPTY, 0,  false, true, LEAF, BlockTags.LEAVES);
    public static final Block WHEAT             = register(new CropBlock(Identifier.withDefaultNamespace("wheat")));
    public static final Block SOUL_FIRE         = add("soul_fire",         Fluids.EMPTY, 10, false, false);
    /**
     * Campfires here have no LIT property and always emit their light (15, or 10 for the soul
     * campfire); in Minecraft an unlit campfire emits none.
     */
    public static final Block CAMPFIRE          = add("campfire",          Fluids.EMPTY, 15, false, true);
    public static final Block SOUL_CAMPFIRE     = add("soul_campfire",     Fluids.EMPTY, 10, false, true);
    public static final Block WALL_TORCH        = add("wall_torch",        Fluids.EMPTY, 14, false, false);
    public static final Block SOUL_TORCH        = add("soul_torch",        Fluids.EMPTY, 10, false, false);
    public static final Block SOUL_WALL_TORCH   = add("soul_wall_torch",   Fluids.EMPTY, 10, false, false);

    // Plants (vegetation: no light, not solid, no collision), the ground cover the grass part draws.
    public static final Block BUSH               = plant("bush");
    public static final Block SHORT_DRY_GRASS    = plant("short_dry_grass");
    public static final Block DANDELION          = plant("dandelion");
    public static final Block POPPY              = plant("poppy");
    public static final Block BLUE_ORCHID        = plant("blue_orchid");
    public static final Block ALLIUM             = plant("allium");
    public static final Block AZURE_BLUET        = plant("azure_bluet");
    public static final Block RED_TULIP          = plant("red_tulip");
    public static final Block ORANGE_TULIP       = plant("orange_tulip");
    public static final Block WHITE_TULIP        = plant("white_tulip");
    public static final Block PINK_TULIP         = plant("pink_tulip");
    public static final Block OXEYE_DAISY        = plant("oxeye_daisy");
    public static final Block CORNFLOWER         = plant("cornflower");
    public static final Block LILY_OF_THE_VALLEY = plant("lily_of_the_valley");
    public static final Block WITHER_ROSE        = plant("wither_rose");
    public static final Block TORCHFLOWER        = plant("torchflower");
    public static final Block CLOSED_EYEBLOSSOM  = plant("closed_eyeblossom");
    public static final Block CACTUS_FLOWER      = plant("cactus_flower");
    public static final Block GOLDEN_DANDELION   = plant("golden_dandelion");
    public static final Block OAK_SAPLING        = plant("oak_sapling");
    public static final Block SPRUCE_SAPLING     = plant("spruce_sapling");
    public static final Block BIRCH_SAPLING      = plant("birch_sapling");
    public static final Block JUNGLE_SAPLING     = plant("jungle_sapling");
    public static final Block ACACIA_SAPLING     = plant("acacia_sapling");
    public static final Block DARK_OAK_SAPLING   = plant("dark_oak_sapling");
    public static final Block CHERRY_SAPLING     = plant("cherry_sapling");
    public static final Block PALE_OAK_SAPLING   = plant("pale_oak_sapling");
    public static final Block DEAD_BUSH          = plant("dead_bush");
    public static final Block NETHER_SPROUTS     = plant("nether_sprouts");
    public static final Block CRIMSON_ROOTS      = plant("crimson_roots");
    public static final Block WARPED_ROOTS       = plant("warped_roots");
    public static final Block LILAC              = plant("lilac", DOUBLE);
    public static final Block ROSE_BUSH          = plant("rose_bush", DOUBLE);
    public static final Block PEONY              = plant("peony", DOUBLE);

    @SafeVarargs
    private static Block add(String path, Fluid fluid, int light, boolean solidRender, boolean collides,
                             TagKey<Block>... tags) {
        return add(path, fluid, light, solidRender, collides, Map.of(), tags);
    }

    @SafeVarargs
    private static Block add(String path, Fluid fluid, int light, boolean solidRender, boolean collides,
                             Map<Property<?>, Object> properties, TagKey<Block>... tags) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
        return register(new Block(id, fluid, light, solidRender, collides, Set.of(tags), properties));
    }

    private static Block plant(String path) { return plant(path, Map.of()); }

    private static Block plant(String path, Map<Property<?>, Object> properties) {
        return register(new VegetationBlock(Identifier.fromNamespaceAndPath("minecraft", path), properties));
    }

    private static Block register(Block b) {
        Identifier id = b.id();
        BY_ID.put(id.toString(), b);
        BuiltInRegistries.BLOCK.register(id, b);
        return b;
    }

    /** Host-side: the block named "minecraft:water" or "water"; throws for an unknown name. */
    public static Block byId(String id) {
        Block b = BY_ID.get(id.contains(":") ? id : "minecraft:" + id);
        if (b == null) throw new IllegalArgumentException("unknown block: " + id);
        return b;
    }

    /**
     * Host-side: a state written as in the world file, "oak_leaves" or "oak_leaves[distance=1]"
     * (values of the block's own properties: numbers, true/false, or a direction such as north).
     */
    public static BlockState stateOf(String text) {
        int open = text.indexOf('[');
        Block b = byId(open < 0 ? text : text.substring(0, open));
        if (open < 0) return b.defaultBlockState();
        Map<Property<?>, Object> values = new HashMap<>(b.defaultBlockState().values());
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] kv = pair.split("=", 2);
            Property<?> p = values.keySet().stream().filter(k -> k.toString().equals(kv[0].trim())).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(b + " has no property " + kv[0]));
            Object old = values.get(p);
            String v = kv[1].trim();
            values.put(p, old instanceof Integer ? (Object) Integer.valueOf(v)
                    : old instanceof Boolean ? (Object) Boolean.valueOf(v)
                    : Enum.valueOf(((Enum<?>) old).getDeclaringClass(), v.toUpperCase(java.util.Locale.ROOT)));
        }
        return b.stateWith(values);
    }
}
