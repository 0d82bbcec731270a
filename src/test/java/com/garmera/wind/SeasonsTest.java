/*
 * Tests the season phase, autumn curves and tints, all of which read static fields of Seasons.
 * Each test writes those statics directly, so their values are captured when the test instance is
 * built and written back after every test.
 */
package com.garmera.wind;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The season rules: where the phase comes from, the autumn curves, and the tints. */
class SeasonsTest {
    /**
     * JUnit builds a fresh instance for each test, so these fields hold the values from before
     * that test's body changes them.
     */
    private final float length = Seasons.LENGTH, cycleSeconds = Seasons.CYCLE_SECONDS;
    private final boolean cycle = Seasons.CYCLE;
    private final int preview = Seasons.PREVIEW;

    @AfterEach
    void restore() {
        Seasons.LENGTH = length;
        Seasons.CYCLE_SECONDS = cycleSeconds;
        Seasons.CYCLE = cycle;
        Seasons.PREVIEW = preview;
    }

    @Test
    void phaseFollowsTheWorldDayOrTheWindClockUnlessAPreviewPinsIt() {
        Seasons.PREVIEW = 0;
        Seasons.CYCLE = false;
        Seasons.LENGTH = 8f;
        // With 8 days per season the phase is day / 8 wrapped into 0..4: day 20 gives 2.5, day 32
        // gives 4 which wraps to 0, and day -1 gives -0.125 which wraps to 3.875.
        assertEquals(0f, Seasons.currentPhase(0));
        assertEquals(2.5f, Seasons.currentPhase(20));
        // Four seasons wrap; a day before day 0 is the end of winter.
        assertEquals(0f, Seasons.currentPhase(32));
        assertEquals(3.875f, Seasons.currentPhase(-1));

        Seasons.CYCLE = true;
        Seasons.CYCLE_SECONDS = 15f;
        // The clock's time and pin state are saved so the finally block can re-pin at the old time
        // and unpin if it was running.
        float held = WindClock.mcwindPhase(0f);
        boolean pinned = WindClock.pinned();
        WindClock.pinAt(37.5f);
        try {
            // With CYCLE on, the phase follows the wind clock: 37.5 s at 15 s per season gives
            // 2.5.
            assertEquals(2.5f, Seasons.currentPhase(0), 1e-4f);
            Seasons.PREVIEW = 1;
            // PREVIEW 1 pins the phase at 0.5 whatever the day, and PREVIEW 3 gives 2.5 in the
            // other tests, so a preview n pins phase n - 0.5.
            assertEquals(0.5f, Seasons.currentPhase(20));
        } finally {
            WindClock.pinAt(held);
            if (!pinned) WindClock.unpin();
        }
    }

    @Test
    void autumnPeaksMidAutumnAndTintsAreIdentityWhileOff() {
        Seasons.PREVIEW = 0;
        // The autumn boost is 3 at mid-autumn (2.5), and autumn01 is 0 in spring (0.5).
        assertEquals(3f, Seasons.fallBoost(2.5f));
        // Phase 1.0 is what the callers pass while seasons are off: no boost there.
        assertEquals(1f, Seasons.fallBoost(1f));
        assertEquals(0f, Seasons.autumn01(0.5f));
        float[] autumn = Seasons.tint(2.5f);
        assertTrue(autumn[0] > 1f && autumn[2] < 1f);
        assertTrue(Seasons.tintBirch(2.5f)[1] > autumn[1]);
        assertArrayEquals(new float[]{1f, 1f, 1f}, Seasons.tint(1.5f));

        // PREVIEW -1 turns seasons off, and both tints fall back to identity even at the autumn
        // phase.
        Seasons.PREVIEW = -1;
        assertTrue(Seasons.isOff());
        assertArrayEquals(new float[]{1f, 1f, 1f}, Seasons.tint(2.5f));
        assertArrayEquals(new float[]{1f, 1f, 1f}, Seasons.tintBirch(2.5f));
    }
}
