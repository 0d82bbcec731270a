/*
 * Spawns client-side wind debris particles around the player's eye position on each client tick.
 * onClientTick stores the camera position in static fields, which farFromCamera reads later. It
 * then ticks the flow field and, unless the player is under water or the clock is pinned, runs
 * four spawners in order: leaves, grass, wheat, then ambient ash or snow. Each spawner turns a
 * rate product into a loop count through DebrisBudget.attempts. It then picks random positions in
 * a box or ring around the camera, filters them by block, sky light and local gust, and creates a
 * particle. The spawners share the static RAND generator, the FLOW scratch array and the resting
 * counter.
 */
package com.garmera.wind;

import com.garmera.grass.GrassPalette;
import com.garmera.grass.WheatPalette;
import com.garmera.windcore.DebrisBudget;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side wind debris: leaves shed from canopies, grass and ripe wheat
 * shed under gusts, and ambient ash or snow drifting past the camera. Spawn
 * counts scale with gust strength, altitude, season and {@link #RATE}.
 */
public final class WindParticles {
    private WindParticles() {}

    /** Debris-rate multiplier. */
    public static volatile float RATE = 1.0F;
    /** Particle lifetime multiplier. */
    public static volatile float DURATION = 1.0F;
    /** Whether debris may settle and rest on the ground. Off by default. */
    public static volatile boolean SETTLE = false;

    /** Cap on resting debris. */
    public static final int MAX_RESTING = 400;

    /**
     * Count of claimed settle slots. claimRest raises it and releaseRest lowers it, and it never
     * goes below zero or above MAX_RESTING.
     */
    private static int resting = 0;

    /** Claims one settle slot if enabled and under the cap. */
    static boolean claimRest() {
        // With SETTLE off, no slot is granted even when the count is under the cap. A caller that
        // gets true owns one slot and must give it back with releaseRest.
        if (SETTLE && resting < MAX_RESTING) {
            resting++;
            return true;
        }
        return false;
    }

    /** Returns a settle slot. */
    static void releaseRest() {
        // An unmatched release leaves the count at zero instead of going negative.
        if (resting > 0) {
            resting--;
        }
    }

    /** Resting debris currently held. */
    public static int restingCount() {
        return resting;
    }

    // Camera position, copied each tick, for distance culls.

    private static double camX;
    private static double camY;
    private static double camZ;

    /** Squared-distance test (no sqrt). */
    static boolean farFromCamera(double x, double y, double z, double range) {
        // Compares the squared distance with range squared, so a point exactly at range counts as
        // near. For example, offset (3, 4, 0) with range 5 gives 25 > 25, which is false. The
        // camera values come from the last tick that got past the null checks, and they are zero
        // before the first such tick.
        double dx = x - camX;
        double dy = y - camY;
        double dz = z - camZ;
        return (dx * dx + dy * dy + dz * dz) > range * range;
    }

    private static final Random RAND = new Random();
    /**
     * Scratch output for WindFlowField.sample, reused by every spawn attempt. Only FLOW[0] is read
     * here, as a multiplier on the local gust.
     */
    private static final float[] FLOW = new float[3];

    private static final int LEAF_BASE = 2; // shed even in calm air
    private static final int LEAF_GUST = 12;
    /**
     * Half-width of the square leaf search area, so leaves are sought in a 24-by-24 area from 4
     * below to 16 above the eye.
     */
    private static final double LEAF_R = 12.0;
    private static final double LEAF_Y_LO = -4.0;
    private static final double LEAF_Y_HI = 16.0;
    // In autumn, stronger gusts strip more leaves.
    private static final float AUTUMN_GUST_STRIP = 1.6F;
    /**
     * Upper bound passed to DebrisBudget.attempts for the leaf rate.
     */
    private static final int LEAF_MAX = 300;

    private static final int AMBIENT_GUST = 3;
    /**
     * Ambient spawns land on a ring 5 to 20 blocks out, shifted 7 blocks against the wind.
     */
    private static final double AMBIENT_MIN = 5.0;
    private static final double AMBIENT_MAX = 20.0;
    private static final double AMBIENT_UPWIND = 7.0;
    private static final double AMBIENT_VERT = 9.0;

    // Minimum sky light for any spawn; grass sheds only above the gust gate.
    private static final int MIN_SKYLIGHT = 6;
    /**
     * Rate factor for grass. GRASS_GUST_MIN gates the camera gust and each sampled position.
     */
    private static final int GRASS_GUST = 6;
    private static final double GRASS_R = 10.0;
    private static final double GRASS_Y_LO = -2.5;
    private static final double GRASS_Y_HI = 3.0;
    private static final float GRASS_GUST_MIN = 0.35F;

    // Wheat sheds at a lower gust gate than grass.
    private static final int WHEAT_GUST = 5;
    private static final double WHEAT_R = 10.0;
    private static final double WHEAT_Y_LO = -2.5;
    private static final double WHEAT_Y_HI = 3.0;
    private static final float WHEAT_GUST_MIN = 0.28F;
    // Only heads of age 5 or more shed.
    private static final int WHEAT_RIPE = 5;
    // Extra shedding rate added in autumn.
    private static final float WHEAT_HARVEST = 1.5F;

    /** Client tick: shed leaves/grass/wheat/ambient near the camera. */
    public static void onClientTick(Minecraft client) {
        ClientLevel world = client.level;
        // Returning here leaves the camera fields at their previous values, so distance culls keep
        // using the last known position.
        if (world == null || client.player == null || client.gameRenderer == null) {
            return;
        }
        Vec3 cam = client.player.getEyePosition();
        camX = cam.x;
        camY = cam.y;
        camZ = cam.z;
        float rain = world.getRainLevel(1.0F);
        // Minecraft days are 24000 ticks, so a clock time of 30000 gives day 1. floorDiv puts
        // negative times in day -1 instead of rounding them toward zero.
        long worldDay = Math.floorDiv(world.getOverworldClockTime(), 24000L);
        float t = WindClock.time();
        // When seasons are off, the phase is fixed at 1.0 and passed unchanged to every Seasons
        // call below.
        float season = Seasons.isOff() ? 1.0F : Seasons.currentPhase(worldDay);
        // The flow field ticks before the pin and underwater gates.
        WindFlowField.INSTANCE.tick(world, (int) Math.floor(cam.x), (int) Math.floor(cam.z), t);
        // No air particles under water.
        if (client.player.isUnderWater()) {
            return;
        }
        // The camera-position gust drives every spawner's rate. Each grass and wheat attempt also
        // samples the gust at its own position.
        WindField.Wind here = WindField.sample((float) cam.x, (float) cam.z, t, rain);
        float gust = here.gust();
        if (WindClock.pinned()) {
            return; // no spawns while the clock is pinned
        }
        shedLeaves(client, world, cam, t, rain, gust, season);
        shedGrass(client, world, cam, t, rain, gust, season);
        shedWheat(client, world, cam, t, rain, gust, season);
        ambient(client, world, cam, here, t, rain, gust);
    }

    private static void shedGrass(Minecraft client, ClientLevel world, Vec3 cam,
                                  float t, float rain, float gust, float season) {
        // The control floor can lift a calm gust above the gate. For example, a gust of 0.1 with a
        // floor of 0.4 becomes 0.4, which passes the 0.35 gate.
        float gustEff = Math.max(gust, WindControl.gustFloor());
        if (gustEff < GRASS_GUST_MIN) {
            return;
        }
        float strength = WindControl.strength();
        float altHere = WindField.altitude((float) cam.y);
        GrassPalette.ensureLoaded();

        // Example: gustEff 0.5, strength 1, altitude factor 1 and fallBoost 1 give a rate of 3.
        // DebrisBudget.attempts turns that rate and RATE into the loop count.
        int attempts = DebrisBudget.attempts(GRASS_GUST * gustEff * strength * altHere * Seasons.fallBoost(season), RATE);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int i = 0; i < attempts; i++) {
            // Offsets are uniform in [-R, R). py runs from 2.5 below to 0.5 above the eye.
            double px = cam.x + (RAND.nextDouble() * 2.0 - 1.0) * GRASS_R;
            double pz = cam.z + (RAND.nextDouble() * 2.0 - 1.0) * GRASS_R;
            double py = cam.y + GRASS_Y_LO + RAND.nextDouble() * (GRASS_Y_HI - GRASS_Y_LO);
            mp.set(px, py, pz);
            Block b = world.getBlockState(mp).getBlock();
            // Only short grass, tall grass, fern and large fern shed.
            if (b != Blocks.SHORT_GRASS && b != Blocks.TALL_GRASS
                    && b != Blocks.FERN && b != Blocks.LARGE_FERN) {
                continue;
            }
            if (world.getBrightness(LightLayer.SKY, mp) < MIN_SKYLIGHT) {
                continue;
            }
            WindField.Wind w = WindField.sample((float) px, (float) pz, t, rain);
            WindFlowField.INSTANCE.sample((float) px, (float) pz, FLOW);
            // A second gate uses the local gust scaled by the flow field. For example, a local
            // gust of 0.5 with FLOW[0] of 0.6 gives 0.3, which is skipped.
            if (Math.max(w.gust(), WindControl.gustFloor()) * FLOW[0] < GRASS_GUST_MIN) {
                continue;
            }
            int c = BiomeColors.getAverageGrassColor(world, mp);
            // Unpacks the biome grass color, packed as 0xRRGGBB, into 0–1 channels. For example,
            // 0x91 in the red byte gives 145/255, about 0.57.
            float r = ((c >> 16) & 0xFF) / 255.0F;
            float g = ((c >> 8) & 0xFF) / 255.0F;
            float bl = (c & 0xFF) / 255.0F;
            double sx = mp.getX() + RAND.nextDouble();
            double sy = mp.getY() + 0.3 + RAND.nextDouble() * 0.5;
            double sz = mp.getZ() + RAND.nextDouble();
            Particle p = client.particleEngine.createParticle(
                    PlunderWindParticles.typeOf(pickGrassKind(b)), sx, sy, sz, 0.0, 0.0, 0.0);
            // If the chosen kind yields no particle, a plain GRASS_FLECK is created instead. The
            // tint is applied only when the result is a PlunderGrassParticle.
            if (p == null) {
                p = client.particleEngine.createParticle(
                        PlunderWindParticles.GRASS_FLECK, sx, sy, sz, 0.0, 0.0, 0.0);
            }
            if (p instanceof PlunderGrassParticle fleck) {
                fleck.tint(clamp01(r), clamp01(g), clamp01(bl));
            }
        }
    }

    /** Picks the grass debris kind; tall grass and large ferns shed more seeds. */
    private static DebrisKind pickGrassKind(Block b) {
        // With a roll of 0 to 99, tall plants give blade 55%, seed 30% and clipping 15%. Short
        // plants give blade 68%, seed 12% and clipping 20%.
        int roll = RAND.nextInt(100);
        if (b == Blocks.TALL_GRASS || b == Blocks.LARGE_FERN) {
            return roll < 55 ? DebrisKind.BLADE : (roll < 85 ? DebrisKind.SEED : DebrisKind.CLIPPING);
        }
        return roll < 68 ? DebrisKind.BLADE : (roll < 80 ? DebrisKind.SEED : DebrisKind.CLIPPING);
    }

    private static void shedWheat(Minecraft client, ClientLevel world, Vec3 cam,
                                  float t, float rain, float gust, float season) {
        float gustEff = Math.max(gust, WindControl.gustFloor());
        if (gustEff < WHEAT_GUST_MIN) {
            return;
        }
        float strength = WindControl.strength();
        float altHere = WindField.altitude((float) cam.y);
        WheatPalette.ensureLoaded();
        // Harvest rate climbs with the season.
        float harvest = 1.0F + Seasons.autumn01(season) * WHEAT_HARVEST;
        int attempts = DebrisBudget.attempts(WHEAT_GUST * gustEff * strength * altHere * harvest, RATE);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int i = 0; i < attempts; i++) {
            double px = cam.x + (RAND.nextDouble() * 2.0 - 1.0) * WHEAT_R;
            double pz = cam.z + (RAND.nextDouble() * 2.0 - 1.0) * WHEAT_R;
            double py = cam.y + WHEAT_Y_LO + RAND.nextDouble() * (WHEAT_Y_HI - WHEAT_Y_LO);
            mp.set(px, py, pz);
            BlockState bs = world.getBlockState(mp);
            // The CropBlock pattern is needed so getAge and getMaxAge can be read from the state.
            if (!bs.is(Blocks.WHEAT) || !(bs.getBlock() instanceof CropBlock crop)) {
                continue;
            }
            int age = crop.getAge(bs);
            if (age < WHEAT_RIPE) {
                continue;
            }
            // Ripe but not fully grown heads pass one time in three. Heads at maximum age always
            // pass this step.
            if (age < crop.getMaxAge() && RAND.nextInt(3) != 0) {
                continue;
            }
            if (world.getBrightness(LightLayer.SKY, mp) < MIN_SKYLIGHT) {
                continue;
            }
            WindField.Wind w = WindField.sample((float) px, (float) pz, t, rain);
            WindFlowField.INSTANCE.sample((float) px, (float) pz, FLOW);
            if (Math.max(w.gust(), WindControl.gustFloor()) * FLOW[0] < WHEAT_GUST_MIN) {
                continue;
            }
            // Spawns inset 0.2 to 0.8 across the block, at 0.55 to 0.9 of its height.
            double sx = mp.getX() + 0.2 + RAND.nextDouble() * 0.6;
            double sy = mp.getY() + 0.55 + RAND.nextDouble() * 0.35;
            double sz = mp.getZ() + 0.2 + RAND.nextDouble() * 0.6;
            client.particleEngine.createParticle(
                    PlunderWindParticles.typeOf(pickWheatKind()), sx, sy, sz, 0.0, 0.0, 0.0);
        }
    }

    /** Chaff most common, grain rarest. */
    private static DebrisKind pickWheatKind() {
        int roll = RAND.nextInt(100);
        // Chaff 62%, straw 22%, grain 16%.
        return roll < 62 ? DebrisKind.CHAFF : (roll < 84 ? DebrisKind.STRAW : DebrisKind.GRAIN);
    }

    private static void shedLeaves(Minecraft client, ClientLevel world, Vec3 cam,
                                   float t, float rain, float gust, float season) {
        // Leaves have no gust gate, because LEAF_BASE times boost keeps a small rate even when the
        // gust is zero.
        float altHere = WindField.altitude((float) cam.y);
        float gustEff = Math.max(gust, WindControl.gustFloor());
        float strength = WindControl.strength();
        // Seasonal boost to the base and gust shed rates; autumn gusts strip more.
        float boost = Seasons.fallBoost(season);
        // Example: autumn01 of 1 and gustEff 0.5 give 1 + 0.5 × 1.6 = 1.8.
        float gustStrip = 1.0F + Seasons.autumn01(season) * gustEff * AUTUMN_GUST_STRIP;
        // Rain raises the gust term by up to half at full rain. boost scales both the base term
        // and the gust term.
        int attempts = DebrisBudget.attempts(
                (LEAF_BASE * boost + LEAF_GUST * gustEff * (1.0F + rain * 0.5F) * altHere * strength * boost * gustStrip),
                LEAF_MAX,
                RATE);
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        for (int i = 0; i < attempts; i++) {
            double px = cam.x + (RAND.nextDouble() * 2.0 - 1.0) * LEAF_R;
            double pz = cam.z + (RAND.nextDouble() * 2.0 - 1.0) * LEAF_R;
            double py = cam.y + LEAF_Y_LO + RAND.nextDouble() * (LEAF_Y_HI - LEAF_Y_LO);
            mp.set(px, py, pz);
            BlockState bs = world.getBlockState(mp);
            if (!bs.is(BlockTags.LEAVES)) {
                continue;
            }
            if (world.getBrightness(LightLayer.SKY, mp) < MIN_SKYLIGHT) {
                continue;
            }
            // Leaves with air below always shed; covered ones only one time in three.
            if (!world.getBlockState(mp.below()).isAir() && RAND.nextInt(3) != 0) {
                continue;
            }
            ParticleOptions effect = leafEffect(world, mp, bs, season);
            double sx = mp.getX() + RAND.nextDouble();
            // The particle starts just under the leaf block, so it appears to drop from the
            // canopy's underside.
            double sy = mp.getY() - 0.05;
            double sz = mp.getZ() + RAND.nextDouble();
            client.particleEngine.createParticle(effect, sx, sy, sz, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Cherry and pale oak use their own leaf particles; spruce gets a fixed
     * darkened foliage tint; the rest are biome-tinted TINTED_LEAVES
     * multiplied by the season tint.
     */
    private static ParticleOptions leafEffect(ClientLevel world, BlockPos pos, BlockState bs, float season) {
        Block b = bs.getBlock();
        if (b == Blocks.CHERRY_LEAVES) {
            return ParticleTypes.CHERRY_LEAVES;
        }
        if (b == Blocks.PALE_OAK_LEAVES) {
            return ParticleTypes.PALE_OAK_LEAVES;
        }
        // Cherry and pale oak leaves return earlier, before any biome color is read.
        int c = BiomeColors.getAverageFoliageColor(world, pos);
        float r = ((c >> 16) & 0xFF) / 255.0F;
        float g = ((c >> 8) & 0xFF) / 255.0F;
        float bl = (c & 0xFF) / 255.0F;
        // Spruce uses fixed channel scales and ignores the season tint.
        if (b == Blocks.SPRUCE_LEAVES) {
            r *= 0.75F;
            g *= 0.9F;
            bl *= 0.82F;
            return ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, clamp01(r), clamp01(g), clamp01(bl));
        }
        // Birch has its own season tint.
        float[] tint = (b == Blocks.BIRCH_LEAVES) ? Seasons.tintBirch(season) : Seasons.tint(season);
        // Each season tint channel multiplies the biome color, and the clamp keeps a tint above 1
        // from pushing a channel past 1.
        return ColorParticleOption.create(ParticleTypes.TINTED_LEAVES, clamp01(r * tint[0]), clamp01(g * tint[1]), clamp01(bl * tint[2]));
    }

    private static void ambient(Minecraft client, ClientLevel world, Vec3 cam,
                                WindField.Wind here, float t, float rain, float gust) {
        // Uses the raw camera gust, not the control floor, so the floor alone never adds ambient
        // particles.
        int count = DebrisBudget.attempts(AMBIENT_GUST * gust, RATE);
        if (count <= 0) {
            return;
        }
        // Spawn upwind so the drift carries the particle across the camera.
        float wdx = here.vx();
        float wdz = here.vz();
        // The direction is normalized only when it has length. Near-calm wind keeps its tiny
        // vector, so the upwind shift almost vanishes.
        float wl = (float) Math.sqrt(wdx * wdx + wdz * wdz);
        if (wl > 0.0001F) {
            wdx /= wl;
            wdz /= wl;
        }
        for (int i = 0; i < count; i++) {
            double ang = RAND.nextDouble() * Math.PI * 2.0;
            double dist = AMBIENT_MIN + RAND.nextDouble() * (AMBIENT_MAX - AMBIENT_MIN);
            // Example: with wind blowing toward +x, the ring center moves 7 blocks toward -x, and
            // the spawn velocity later carries the particle back across the camera.
            double px = cam.x + Math.cos(ang) * dist - wdx * AMBIENT_UPWIND;
            double pz = cam.z + Math.sin(ang) * dist - wdz * AMBIENT_UPWIND;
            // The factor runs from -0.7 to 1.3, so heights go from 6.3 below to 11.7 above the
            // eye.
            double py = cam.y + (RAND.nextDouble() * 2.0 - 0.7) * AMBIENT_VERT;
            BlockPos pos = BlockPos.containing(px, py, pz);
            if (world.getBrightness(LightLayer.SKY, pos) < MIN_SKYLIGHT) {
                continue;
            }
            Biome biome = world.getBiome(pos).value();
            // Snowing biomes give snowflakes and dry biomes give white ash. Any other
            // precipitation value spawns nothing.
            Biome.Precipitation prec = biome.getPrecipitationAt(pos, world.getSeaLevel());
            ParticleOptions type;
            if (prec == Biome.Precipitation.SNOW) {
                type = ParticleTypes.SNOWFLAKE;
            } else if (prec == Biome.Precipitation.NONE) {
                type = ParticleTypes.WHITE_ASH;
            } else {
                continue; // rain: no ambient particles
            }
            WindField.Wind w = WindField.sample((float) px, (float) pz, t, rain);
            // Particles drift at 0.4 of the local wind speed with a slight fixed fall of 0.02 per
            // tick.
            client.particleEngine.createParticle(
                    type, px, py, pz, w.vx() * 0.4, -0.02, w.vz() * 0.4);
        }
    }

    private static float clamp01(float v) {
        // NaN fails both comparisons and is returned unchanged.
        return v < 0.0F ? 0.0F : (v > 1.0F ? 1.0F : v);
    }
}
