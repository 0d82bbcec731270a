package com.garmera.waves;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The splash-ring slot table. This class owns the events + timing; consumers only read a packed,
 * interleaved float[]:
 *
 *   packed[0]      = clock (seconds)
 *   packed[1]      = live count N
 *   packed[2..3]   = reserved
 *   packed[4 + i*4 .. 7 + i*4] = slot i : x, z (world XZ), start (s), strength
 *   packed[68..71] = unused
 *   packed[72 + i*4 .. 75 + i*4] = slot i : dirX, dirZ, seed, size
 *
 * Detection is generic - no enumeration of creatures/vehicles:
 *  - the player: entering/leaving water, and wake while moving in it.
 *  - every other nearby entity: derived by diffing its world position between ticks against its own
 *    in-water state. Enter = splash, exit = lighter splash, moving-while-in = rippling wake - keyed by the
 *    entity's transition/motion, not its type.
 */
public final class WaterRipples {

    public static final WaterRipples INSTANCE = new WaterRipples();

    public static final int MAX = 16;            // ring slots
    /**
     * Texel count of the emitter block: one unused leading texel plus one per slot, so 17 texels
     * of 4 floats each.
     */
    public static final int TEXW = MAX + 1;
    private static final float LIFE = 2.6f;      // ring fade lifetime (seconds)
    private static final float DT = 0.05f;       // seconds per tick
    private static final double SCAN_R = 20;     // horizontal radius to consider entities
    private static final double WAKE_MIN_SPEED = 0.6;

    // slot table
    private final float[] sx = new float[MAX], sz = new float[MAX], sStart = new float[MAX], sStr = new float[MAX];
    private final float[] sDirX = new float[MAX], sDirZ = new float[MAX], sSeed = new float[MAX], sSize = new float[MAX];
    private int count = 0;
    private float clock = 0f;

    /**
     * 4 + 16*4 + 17*4 = 136 floats. Slot i's emitter data sits at 72 + i*4, so the last slot (i =
     * 15) fills 132..135 exactly.
     */
    private final float[] packed = new float[4 + MAX * 4 + TEXW * 4];   // header + positions + per-slot (dirX,dirZ,seed,size)
    /**
     * Stays false until the first full pack(); clear() sets it back to false.
     */
    private volatile boolean hasData = false;

    /** tracked-entity memory for transition detection. */
    private final Map<Integer, float[]> prev = new HashMap<>();   // entityId -> [x,y,z,water]
    private final Set<Integer> seen = new HashSet<>();
    private boolean playerWasTouching = false;
    private int wakePhase = 0;                   // wake is emitted every other tick
    private static final Random RAND = new Random();

    private WaterRipples() {}

    public float[] packed() { return packed; }
    public boolean hasData() { return hasData; }
    /**
     * clock and wakePhase are not reset, so start times of new rings keep increasing after a
     * clear.
     */
    public void clear() { count = 0; Arrays.fill(packed, 0f); prev.clear(); playerWasTouching = false; hasData = false; }

    /** Per tick: scan, spawn rings/particles, recompute packed[]. */
    public void tick(Minecraft client) {
        ClientLevel world = client.level;
        LocalPlayer player = client.player;
        if (world == null || player == null) return;
        // Fixed 0.05 s per tick; ring age is counted in ticks, not real elapsed time.
        clock += DT;
        wakePhase++;

        // Order matters: compact first so this tick's rings can use freed slots, and pack last so
        // packed[] includes them.
        compact();
        detectPlayer(client, world, player);
        detectEntities(world, player);
        pack();
        hasData = true;
    }

    /** Drop fully-faded slots, keeping the survivors in order. */
    private void compact() {
        int w = 0;
        for (int i = 0; i < count; i++) {
            // A slot survives while its strength is positive and its age is at most LIFE (2.6 s,
            // i.e. 52 ticks).
            if (sStr[i] > 0f && clock - sStart[i] <= LIFE) {
                sx[w] = sx[i]; sz[w] = sz[i]; sStart[w] = sStart[i]; sStr[w] = sStr[i];
                sDirX[w] = sDirX[i]; sDirZ[w] = sDirZ[i]; sSeed[w] = sSeed[i]; sSize[w] = sSize[i]; w++;
            }
        }
        count = w;
    }

    /** Adds a ring; when all slots are taken, the oldest one is replaced. */
    private void add(double x, double z, float strength, float dirX, float dirZ, float size) {
        // Callers clamp strength to a positive minimum, so this only rejects zero or negative
        // values.
        if (strength <= 0f) return;
        int slot;
        if (count < MAX) slot = count++;
        else { slot = 0; for (int i = 1; i < count; i++) if (sStart[i] < sStart[slot]) slot = i; }
        sx[slot] = (float) x; sz[slot] = (float) z; sStart[slot] = clock; sStr[slot] = strength;
        sDirX[slot] = dirX; sDirZ[slot] = dirZ; sSeed[slot] = RAND.nextFloat(); sSize[slot] = size;
    }

    /**
     * Size multiplier that scales a disturbance with the entity's footprint. Derived from the entity's
     * collision width, normalised so a 0.6-wide entity is 1 and clamped to 0.35..4.
     */
    private static float sizeOf(Entity e) {
        // Width 0.6 gives 1, width 1.8 gives 3, and width 0.1 gives 0.17, which is raised to 0.35.
        float s = e.getBbWidth() / 0.6f;
        return s < 0.35f ? 0.35f : (s > 4f ? 4f : s);
    }

    private void detectPlayer(Minecraft client, ClientLevel world, Player player) {
        boolean touching = player.isInWater();
        Vec3 v = player.getDeltaMovement();
        double x = player.getX(), y = player.getY(), z = player.getZ();
        float size = sizeOf(player);
        if (touching && !playerWasTouching) {
            // Size 1 falling at v.y = -0.5: (0.45 + 1.6) * 1.1 = 2.255, inside 0.5..2.6.
            float strength = clamp((0.45f + (float) Math.abs(v.y) * 3.2f) * (0.5f + size * 0.6f), 0.5f, 2.6f);
            add(x, z, strength, 0f, 0f, size);
            spawnSplash(client, x, y, z, strength, size);
        } else if (!touching && playerWasTouching) {
            add(x, z, clamp((0.32f + (float) v.length() * 2.0f) * (0.5f + size * 0.5f), 0.3f, 1.6f), 0f, 0f, size);
        }
        // Runs on the entry tick as well, so a moving entry adds both a splash ring and a wake
        // ring.
        if (touching && !player.isUnderWater()) emitWake(x, z, v, size);   // not while submerged
        playerWasTouching = touching;
    }

    /** Generic per-entity transition + motion diff. Nothing here enumerates mob/vehicle types. */
    private void detectEntities(ClientLevel world, Player player) {
        AABB box = player.getBoundingBox().inflate(SCAN_R, 8.0, SCAN_R);
        // The player is excluded here and is handled only by detectPlayer. The box reaches 20
        // blocks horizontally and 8 vertically.
        List<Entity> ents = world.getEntities(player, box);
        seen.clear();
        for (Entity e : ents) {
            int id = e.getId(); seen.add(id);
            double x = e.getX(), y = e.getY(), z = e.getZ();
            boolean touching = e.isInWater();
            float size = sizeOf(e);
            float[] p = prev.get(id);
            // On first sighting only the state is stored, so an entity that appears already in
            // water makes no splash.
            if (p == null) { prev.put(id, new float[]{(float) x, (float) y, (float) z, touching ? 1f : 0f}); continue; }
            boolean wasT = p[3] > 0.5f;
            double dx = x - p[0], dy = y - p[1], dz = z - p[2];
            // Displacement per tick divided by 0.05 s; 0.25 blocks per tick is 5 blocks/s. Entry
            // at size 1 then gives (0.2 + 0.45) * 1.1 = 0.715.
            double speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / DT;     // blocks/sec
            if (touching && !wasT) {
                add(x, z, clamp((0.20f + (float) speed * 0.09f) * (0.5f + size * 0.6f), 0.18f, 2.2f), 0f, 0f, size);
            } else if (!touching && wasT) {
                add(x, z, clamp((0.16f + (float) speed * 0.07f) * (0.5f + size * 0.5f), 0.14f, 1.6f), 0f, 0f, size);
            } else if (touching && !e.isUnderWater()) {
                // The position delta per tick has the same units as the player's delta movement,
                // so emitWake treats both the same way.
                emitWake(x, z, new Vec3(dx, 0, dz), size);                  // keyed by motion, any entity, only at the surface
            }
            p[0] = (float) x; p[1] = (float) y; p[2] = (float) z; p[3] = touching ? 1f : 0f;
        }
        // An entity that later comes back into range is seeded again without a splash.
        prev.keySet().retainAll(seen);                                       // forget entities no longer in range
    }

    /** Motion-driven wake: speed-scaled ring + an emitter direction + a size-scaled strength. */
    private void emitWake(double x, double z, Vec3 v, float size) {
        double hs = Math.hypot(v.x, v.z);
        // Threshold is 0.03 blocks per tick of horizontal motion.
        if (hs < 0.03f) return;
        // wakePhase is shared, so player and entity wakes all land on the same even ticks.
        if ((wakePhase & 1) != 0) return;   // every other tick
        double inv = 1.0 / hs;
        float dirX = (float) (v.x * inv), dirZ = (float) (v.z * inv);
        // Up to ±0.075 blocks of offset on each axis.
        float jitterX = (RAND.nextFloat() - 0.5f) * 0.15f, jitterZ = (RAND.nextFloat() - 0.5f) * 0.15f;
        // Example: hs = 0.2, size 1: 4 b/s * 0.06 * 1.1 = 0.264.
        float strength = clamp((float) (hs / DT) * 0.06f * (0.6f + size * 0.5f), 0.06f, 0.7f);
        add(x + jitterX, z + jitterZ, strength, dirX, dirZ, size);
    }

    /** Column splash of splash-drop particles. */
    private void spawnSplash(Minecraft client, double x, double y, double z, float strength, float size) {
        // bigger creatures kick up a heavier, wider burst
        int n = Math.round((3 + strength * 6) * (0.6f + size * 0.7f));
        // Size 1 scatters within ±0.7 blocks. Strength 2.255 at size 1 gives round(16.53 * 1.3) =
        // 21 drops.
        double spread = 0.35 + size * 0.35;
        for (int i = 0; i < n; i++) {
            double ox = (RAND.nextDouble() * 2 - 1) * spread, oz = (RAND.nextDouble() * 2 - 1) * spread;
            double vx = (RAND.nextDouble() * 2 - 1) * 0.13 * strength, vz = (RAND.nextDouble() * 2 - 1) * 0.13 * strength;
            // Always at least 0.14 upward.
            double vy = 0.14 + RAND.nextDouble() * 0.26 * strength;
            client.particleEngine.createParticle(PlunderWavesParticles.SPLASH_DROP,
                    x + ox, y + 0.12, z + oz, vx, vy, vz);
        }
    }

    private void pack() {
        // The live count is stored as a float in the header.
        packed[0] = clock; packed[1] = count; packed[2] = 0f; packed[3] = 0f;
        for (int i = 0; i < MAX; i++) {
            int b = 4 + i * 4;
            // Slots at or past count are zeroed, so readers see zeros beyond N.
            if (i < count) { packed[b] = sx[i]; packed[b + 1] = sz[i]; packed[b + 2] = sStart[i]; packed[b + 3] = sStr[i]; }
            else { packed[b] = 0f; packed[b + 1] = 0f; packed[b + 2] = 0f; packed[b + 3] = 0f; }
        }
        // emitter data block (texels 1..16 -> floats 72..135): dirX, dirZ, seed, size per slot
        int r1 = 68;
        // Floats 68..71 are written as zero on every pack.
        packed[r1] = 0f; packed[r1 + 1] = 0f; packed[r1 + 2] = 0f; packed[r1 + 3] = 0f;   // texel 0 unused
        for (int i = 0; i < MAX; i++) {
            int b = r1 + (i + 1) * 4;
            if (i < count) { packed[b] = sDirX[i]; packed[b + 1] = sDirZ[i]; packed[b + 2] = sSeed[i]; packed[b + 3] = sSize[i]; }
            else { packed[b] = 0f; packed[b + 1] = 0f; packed[b + 2] = 0f; packed[b + 3] = 0f; }
        }
    }

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }
}
