package com.garmera.wind;

import com.garmera.wind.gl.PendulumTexture;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;

/**
 * Per-tick CPU advance of the pendulum sway field: for every chunk cell inside
 * {@link #WINDOW} around the player, a seeded cell's springs step one tick toward
 * the wind forcing, and a newly entered cell is seeded at the wind-forced state.
 * Seeding is budgeted to {@link #SEEDS_PER_TICK} cells per tick. The field is
 * cleared when game time jumps backwards or by more than 100 ticks.
 *
 * Sampled in world space ({@link WindField#sample}); marks {@link PendulumTexture}
 * dirty after each advance.
 */
public final class PendulumSystem {

    /** Square survey window edge, in cells, centered on the player's chunk. */
    public static final int WINDOW = 24;

    private PendulumSystem() {}

    public static volatile boolean ENABLED = true;

    /** Per-tick budget: max newly-seeded survey cells. */
    public static final int SEEDS_PER_TICK = 64;

    /** Per-cell forcing scratch reused every tick (client thread only). */
    private static final float[] FORCE = new float[2];

    /** Last world tick advanced, or {@link Long#MIN_VALUE} before the first tick. */
    private static long lastWorldTick = Long.MIN_VALUE;

    /** Newly-seeded cells this tick, reset at the top of each {@link #onTick}. */
    private static int seedsThisTick = 0;

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(PendulumSystem::onTick);
    }

    private static void onTick(Minecraft client) {
        if (!ENABLED || client.level == null || client.player == null) return;

        long now = client.level.getGameTime();
        // Client ticks that do not advance game time step nothing, so the springs move once per
        // world tick.
        if (now == lastWorldTick) return; // advance once per world tick

        // A backwards or large forward time jump invalidates the state: re-seed everything.
        boolean timeJump = (lastWorldTick != Long.MIN_VALUE) && (now < lastWorldTick || now - lastWorldTick > 100L);
        if (timeJump) WindPendulumField.clear();
        lastWorldTick = now;

        // Partial tick is 0 because the field is advanced on whole ticks only.
        float t = WindClock.mcwindPhase(0f);
        float rain = client.level.getRainLevel(1.0F);

        // Centre the survey on the player's chunk so cell indices are stable world cells.
        int pcx = Math.floorDiv((int) Math.floor(client.player.getX()), WindPendulumField.CELL);
        int pcz = Math.floorDiv((int) Math.floor(client.player.getZ()), WindPendulumField.CELL);
        int half = WINDOW / 2;

        float[] state = WindPendulumField.state();
        seedsThisTick = 0;

        // The range is half-open: dx runs from -12 to 11, so the 24 cells sit one cell further
        // toward negative x and z.
        for (int dz = -half; dz < half; dz++) {
            for (int dx = -half; dx < half; dx++) {
                int cellX = pcx + dx, cellZ = pcz + dz;
                // Each cell is sampled at its chunk centre, for example cellX 3 at x = 56.
                float wx = cellX * WindPendulumField.CELL + 8.0F, wz = cellZ * WindPendulumField.CELL + 8.0F;
                WindField.Wind w = WindField.sample(wx, wz, t, rain);

                float spd = (float) Math.sqrt(w.vx() * w.vx() + w.vz() * w.vz());
                // With no wind the direction falls back to +x, avoiding a divide by zero.
                float dirE = (spd > 1e-6f) ? w.vx() / spd : 1.0F;
                float dirN = (spd > 1e-6f) ? w.vz() / spd : 0.0F;
                float env = spd;
                float gx = (float) Math.floor(wx) + 7.3F, gz = (float) Math.floor(wz) + 2.9F;

                float phase = WindPendulumField.hash(gx, gz);
                WindPendulumField.forcingAt(phase, t, env, dirE, dirN, FORCE);

                boolean isNew = !WindPendulumField.seeded(cellX, cellZ);
                if (isNew) {
                    // Once the budget is spent, a new cell is skipped entirely and stays unseeded,
                    // so it is tried again on a later tick.
                    if (seedsThisTick >= SEEDS_PER_TICK) continue;
                    seedsThisTick++;
                }
                // New cells seed all six entries. Seeded cells step entry i with FORCE[0] and
                // entry i + 2 with FORCE[1].
                for (int b = 0; b < 6; b++) {
                    int i = WindPendulumField.index(cellX, cellZ, b);
                    if (isNew) {
                        WindPendulumField.seed(state, i, b, phase, t, env, dirE, dirN);
                    } else {
                        WindPendulumField.step(state, i, b, FORCE[0]);
                        WindPendulumField.step(state, i + 2, b, FORCE[1]);
                    }
                }
                // The cell is marked only after all six entries are seeded, so it is never stepped
                // half-initialised.
                if (isNew) WindPendulumField.markSeeded(cellX, cellZ);
            }
        }

        PendulumTexture.INSTANCE.markDirty();
    }
}
