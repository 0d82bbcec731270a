package com.garmera.engine.util;

import java.util.Locale;

/**
 * Rolling per-tick figures for the F6 overlay: stage times as an exponential moving average in
 * milliseconds, and per-call counts as a moving average of the count. A figure never reported
 * shows as "-".
 */
public final class TickTimings {
    /** Weight of the newest sample. */
    private static final double ALPHA = 0.1;

    private static final Avg CLASSIFY = new Avg(), SHORE = new Avg(), WATER_FIELD = new Avg(),
            FLOW_SNAP = new Avg(), DUST_TICK = new Avg(), DUST_FIELD = new Avg(), LIGHT_TICK = new Avg(),
            CAPTURED_WATER = new Avg(), CAPTURED_DUST = new Avg(), HEIGHTMAP_UNPRIMED = new Avg();

    private TickTimings() {}

    /** Water classifier tick. */
    public static void classify(long nanos) { CLASSIFY.add(nanos / 1e6); }

    /** Shore-field texture update. */
    public static void shore(long nanos) { SHORE.add(nanos / 1e6); }

    /** Water classifier upkeep after its captures. */
    public static void waterField(long nanos) { WATER_FIELD.add(nanos / 1e6); }

    /** Wind flow-field snapshot slice. */
    public static void flowSnap(long nanos) { FLOW_SNAP.add(nanos / 1e6); }

    /** Whole dust tick. */
    public static void dustTick(long nanos) { DUST_TICK.add(nanos / 1e6); }

    /** Dust field texture part of the dust tick. */
    public static void dustField(long nanos) { DUST_FIELD.add(nanos / 1e6); }

    /** Light system tick. */
    public static void lightTick(long nanos) { LIGHT_TICK.add(nanos / 1e6); }

    /** Water chunks captured this tick. */
    public static void capturedWater(int count) { CAPTURED_WATER.add(count); }

    /** Dust chunks captured this tick. */
    public static void capturedDust(int count) { CAPTURED_DUST.add(count); }

    /** Chunk captures whose heightmap was not primed (0 or 1 per capture). */
    public static void heightmapUnprimed(int count) { HEIGHTMAP_UNPRIMED.add(count); }

    /** Water stages, e.g. "water ms: classify 0.42  shore 0.10  field 0.05  | captured 1.2  unprimed 0.00". */
    public static String waterLine() {
        return "water ms: classify " + CLASSIFY.text("%.2f") + "  shore " + SHORE.text("%.2f")
                + "  field " + WATER_FIELD.text("%.2f") + "  | captured " + CAPTURED_WATER.text("%.1f")
                + "  unprimed " + HEIGHTMAP_UNPRIMED.text("%.2f");
    }

    /** Wind, dust and light stages, e.g. "ms: flowSnap 0.31  dust 0.50 (field 0.20, captured 2.0)  light 0.12". */
    public static String windDustLightLine() {
        return "ms: flowSnap " + FLOW_SNAP.text("%.2f") + "  dust " + DUST_TICK.text("%.2f")
                + " (field " + DUST_FIELD.text("%.2f") + ", captured " + CAPTURED_DUST.text("%.1f")
                + ")  light " + LIGHT_TICK.text("%.2f");
    }

    /** Exponential moving average; the first sample seeds it. */
    private static final class Avg {
        private volatile double value = Double.NaN;

        void add(double x) {
            double v = value;
            value = Double.isNaN(v) ? x : v + (x - v) * ALPHA;
        }

        String text(String fmt) {
            double v = value;
            return Double.isNaN(v) ? "-" : String.format(Locale.ROOT, fmt, v);
        }
    }
}
