// Stand-in for Minecraft (no registry serves it): the blocks of a small host world, one row of facts each.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class Blocks {
    private Blocks() {}

    private static final Map<String, Block> BY_ID = new LinkedHashMap<>();

    // "collides" also means "blocks motion" (heightmaps) for every block here.
    //                                         id                  fluid         light solidRender collides tags
    public static final Block AIR               = add("air",               Fluids.EMPTY, 0,  false, false);
    public static final Block STONE             = add("stone",             Fluids.EMPTY, 0,  true,  true);
    public static final Block DIRT              = add("dirt",              Fluids.EMPTY, 0,  true,  true);
    public static final Block COARSE_DIRT       = add("coarse_dirt",       Fluids.EMPTY, 0,  true,  true);
    public static final Block GRASS_BLOCK       = add("grass_block",       Fluids.EMPTY, 0,  true,  true);
    public static final Block SAND              = add("sand",              Fluids.EMPTY, 0,  true,  true);
    public static final Block RED_SAND          = add("red_sand",          Fluids.EMPTY, 0,  true,  true);
    public static final Block SUSPICIOUS_SAND   = add("suspicious_sand",   Fluids.EMPTY, 0,  true,  true);
    public static final Block GRAVEL            = add("gravel",            Fluids.EMPTY, 0,  true,  true);
    public static final Block SUSPICIOUS_GRAVEL = add("suspicious_gravel", Fluids.EMPTY, 0,  true,  true);
    public static final Block WATER             = add("water",             Fluids.WATER, 0,  false, false);
    public static final Block LAVA              = add("lava",              Fluids.LAVA,  15, false, false);
    public static final Block OAK_LOG           = add("oak_log",           Fluids.EMPTY, 0,  true,  true);
    public static final Block OAK_LEAVES        = add("oak_leaves",        Fluids.EMPTY, 0,  false, true, BlockTags.LEAVES);
    public static final Block SHORT_GRASS       = add("short_grass",       Fluids.EMPTY, 0,  false, false);
    public static final Block BAMBOO            = add("bamboo",            Fluids.EMPTY, 0,  false, true);
    public static final Block BAMBOO_SAPLING    = add("bamboo_sapling",    Fluids.EMPTY, 0,  false, false);
    public static final Block TORCH             = add("torch",             Fluids.EMPTY, 14, false, false);
    public static final Block FIRE              = add("fire",              Fluids.EMPTY, 15, false, false);
    public static final Block GLASS             = add("glass",             Fluids.EMPTY, 0,  false, true);

    @SafeVarargs
    private static Block add(String path, Fluid fluid, int light, boolean solidRender, boolean collides,
                             TagKey<Block>... tags) {
        Identifier id = Identifier.fromNamespaceAndPath("minecraft", path);
        Block b = new Block(id, fluid, light, solidRender, collides, Set.of(tags));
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
}
