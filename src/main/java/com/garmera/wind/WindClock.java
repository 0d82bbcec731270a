package com.garmera.wind;

import com.garmera.windcore.SharedPhase;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * The client's wind clock: a phase in ticks advanced once per client tick and nudged
 * toward the level's shared game-time clock while that clock is advancing.
 */
public final class WindClock {

    private WindClock() {}

    /**
     * Written only by onClientTick; everything else reads it.
     */
    private static volatile float time = 0f;
    /** This tick's published 24-bit wind phase. */
    private static volatile int published24 = 0;
    /** Phase in ticks: +1 per client tick plus the correction toward the shared clock. */
    private static volatile double phaseTicks = 0.0;
    /** Level the correction tracks, and the last shared clock value read from it. */
    private static ClientLevel lastLevel = null;
    /**
     * Long.MIN_VALUE means no shared value has been read yet; debug() then reports zero drift.
     */
    private static long lastSharedTicks = Long.MIN_VALUE;
    /** Client ticks since the shared clock last advanced. */
    private static int ticksSinceSharedAdvanced = 0;
    // While pinned the phase stops advancing.
    private static volatile boolean pinned = false;

    // Period the mcwind phase wraps at, in seconds.
    public static final float MCWIND_WRAP_SECONDS = 9600.0F;

    private static long sharedWorldTicks(ClientLevel w) {
        // Returning the last value makes a failing read look like a stalled shared clock, so the
        // correction soon stops.
        try {
            return w.getGameTime();
        } catch (Throwable ignored) {
            // keep the last known value if the level cannot report its time
            return lastSharedTicks;
        }
    }

    static void init() {
        ClientTickEvents.START_CLIENT_TICK.register(WindClock::onClientTick);
    }

    private static void onClientTick(Minecraft mc) {
        ClientLevel level = mc.level;
        // Forgetting the level makes a later return, even to the same level, reseed the phase.
        if (level == null) { lastLevel = null; return; }
        long shared = sharedWorldTicks(level);
        // a new level reseeds the phase from its shared clock
        if (level != lastLevel) {
            phaseTicks = SharedPhase.seedFrom(shared);
            lastSharedTicks = shared;
            ticksSinceSharedAdvanced = 0;
        }
        lastLevel = level;
        // The counter stops at Integer.MAX_VALUE instead of overflowing to a negative count.
        if (shared != lastSharedTicks) { lastSharedTicks = shared; ticksSinceSharedAdvanced = 0; }
        else if (ticksSinceSharedAdvanced < Integer.MAX_VALUE) ticksSinceSharedAdvanced++;
        // correct toward the shared clock only while it is live
        boolean live = SharedPhase.sharedClockIsLive(ticksSinceSharedAdvanced);
        double correction = live
                ? SharedPhase.correctionFor(phaseTicks, shared) : 0.0;
        // While pinned the phase and its correction are both held, but time and published24 are
        // still recomputed from it.
        if (!pinned) phaseTicks += 1.0 + correction;
        WindField.setTimeOfDay((int) Math.floorMod(level.getOverworldClockTime(), 24000L));
        // Split into day and tick of day: 48010.5 ticks is day 2, tick 10, plus 0.5 / 20 = 0.025
        // s.
        long whole = (long) phaseTicks;
        time = WindField.time(Math.floorDiv(whole, 24000L), (int) Math.floorMod(whole, 24000L))
                + (float) (phaseTicks - whole) / 20f;
        published24 = WindClockMath.wrap24(phaseTicks);
    }

    /** The published 24-bit wind phase for this client tick. */
    public static int published24() {
        return published24;
    }

    /** Same, interpolated to the rendered frame by {@code partialTick}; wraps. */
    public static int published24At(float partialTick) {
        return WindClockMath.wrap24(phaseTicks + partialTick);
    }

    /** The phase in seconds, interpolated by {@code partialTick} and wrapped into
     *  {@code [0, MCWIND_WRAP_SECONDS)}. */
    public static float mcwindPhase(float partialTick) {
        // 9600 s is 192000 ticks, the same period WindClockMath wraps at, so both phases wrap
        // together.
        double seconds = (phaseTicks + partialTick) / 20.0;
        double wrapped = seconds % MCWIND_WRAP_SECONDS;
        return (float) (wrapped < 0.0 ? wrapped + MCWIND_WRAP_SECONDS : wrapped);
    }

    public static float time() { return time; }

    /** Whether the clock is held. */
    public static boolean pinned() { return pinned; }
    public static void pin() { pinned = true; }
    public static void unpin() { pinned = false; }

    /** Hold the clock at an explicit mcwind phase, as returned by {@link #mcwindPhase}. */
    public static void pinAt(float phaseSeconds) {
        // Negative input wraps forward: -10 s becomes 9590 s, i.e. 191800 ticks, so
        // pinAt(mcwindPhase(0f)) returns to the same phase.
        double p = (phaseSeconds % MCWIND_WRAP_SECONDS);
        phaseTicks = (p < 0.0 ? p + MCWIND_WRAP_SECONDS : p) * 20.0;
        pinned = true;
    }

    /** Clock state as a debug line. */
    public static String debug() {
        boolean live = SharedPhase.sharedClockIsLive(ticksSinceSharedAdvanced);
        return String.format(Locale.ROOT,
                "windClock t=%.2f ticks=%.1f tod=%d src=real-tick sync=%s drift=%.2f",
                time, phaseTicks, WindField.timeOfDay(),
                live ? "shared" : "free",
                lastSharedTicks == Long.MIN_VALUE ? 0.0 : SharedPhase.drift(phaseTicks, lastSharedTicks));
    }
}
