package com.garmera.engine.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * The controls one module puts on the settings screen, recorded in the order
 * {@link EngineModule#buildScreen(EnginePanel)} adds them. Toggles, cyclers and actions sit on a
 * (row, column) grid with two columns; sliders take a numbered slot. The screen reads
 * {@link #controls()} and drives each control through its {@link Control} methods.
 */
public final class EnginePanel {

    /** What a control is. */
    public enum Kind { TOGGLE, CYCLER, SLIDER, CURVED, ACTION }

    /** How a slider shows its value. */
    public enum Format {
        /** Rounded whole number: 12. */
        INT,
        /** One decimal: 1.5. */
        ONE_DP,
        /** Two decimals: 0.25. */
        TWO_DP,
        /** Fraction as a whole percentage: 0.5 is 50%. */
        PERCENT;

        /** The value as shown next to the slider. */
        public String format(double v) {
            return switch (this) {
                case INT -> Long.toString(Math.round(v));
                case ONE_DP -> String.format(Locale.ROOT, "%.1f", v);
                case TWO_DP -> String.format(Locale.ROOT, "%.2f", v);
                case PERCENT -> Math.round(v * 100) + "%";
            };
        }
    }

    /** A non-linear slider: maps a value to a track position in [0, 1] and back. */
    public interface Track {
        double toTrack(double value);

        double fromTrack(double track);

        String format(double value);
    }

    /** Setter of a toggle. */
    @FunctionalInterface
    public interface BoolSetter {
        void set(boolean value);
    }

    private final List<Control> controls = new ArrayList<>();

    /** The recorded controls in the order they were added. */
    public List<Control> controls() {
        return Collections.unmodifiableList(controls);
    }

    /** The control with this key, or null. */
    public Control find(String key) {
        for (Control c : controls) if (c.key.equals(key)) return c;
        return null;
    }

    /** An on/off button at (row, col). */
    public void toggle(int row, int col, String key, BooleanSupplier get, BoolSetter set) {
        Control c = new Control(Kind.TOGGLE, key, row, col, -1);
        c.on = get;
        c.setOn = set;
        controls.add(c);
    }

    /** A button at (row, col) that steps through {@code count} choices; its label key changes with the choice. */
    public void cycler(int row, int col, String key, Supplier<String> labelKey, Runnable next,
                       IntSupplier index, int count) {
        Control c = new Control(Kind.CYCLER, key, row, col, -1);
        c.labelKey = labelKey;
        c.action = next;
        c.index = index;
        c.count = count;
        controls.add(c);
    }

    /** A linear slider in {@code slot} from min to max in steps of {@code step}. */
    public void slider(int slot, String key, double min, double max, double step, Format fmt,
                       DoubleSupplier get, DoubleConsumer set) {
        Control c = new Control(Kind.SLIDER, key, -1, -1, slot);
        c.min = min;
        c.max = max;
        c.step = step;
        c.format = fmt;
        c.value = get;
        c.setValue = set;
        controls.add(c);
    }

    /** A slider in {@code slot} whose position follows {@code track}. */
    public void curved(int slot, String key, Track track, DoubleSupplier get, DoubleConsumer set) {
        Control c = new Control(Kind.CURVED, key, -1, -1, slot);
        c.track = track;
        c.value = get;
        c.setValue = set;
        controls.add(c);
    }

    /** A small button at (row, col) that runs {@code action}; greyed out while {@code enabled} is false. */
    public void compactAction(int row, int col, String key, Supplier<String> labelKey,
                              BooleanSupplier enabled, Runnable action) {
        Control c = new Control(Kind.ACTION, key, row, col, -1);
        c.labelKey = labelKey;
        c.enabled = enabled;
        c.action = action;
        controls.add(c);
    }

    /**
     * One recorded control. Grid controls (toggle, cycler, action) have a row and column and a
     * slot of -1; sliders have a slot and a row and column of -1. Methods for another kind are
     * not meant to be called.
     */
    public static final class Control {
        private final Kind kind;
        private final String key;
        private final int row, col, slot;
        private BooleanSupplier on, enabled;
        private BoolSetter setOn;
        private Supplier<String> labelKey;
        private Runnable action;
        private IntSupplier index;
        private int count;
        private double min, max, step;
        private Format format;
        private Track track;
        private DoubleSupplier value;
        private DoubleConsumer setValue;

        private Control(Kind kind, String key, int row, int col, int slot) {
            this.kind = kind;
            this.key = key;
            this.row = row;
            this.col = col;
            this.slot = slot;
        }

        public Kind kind() { return kind; }
        public String key() { return key; }
        public int row() { return row; }
        public int col() { return col; }
        public int slot() { return slot; }

        /** Slider bounds, step and format (SLIDER). */
        public double min() { return min; }
        public double max() { return max; }
        public double step() { return step; }
        public Format format() { return format; }

        /** The track (CURVED). */
        public Track track() { return track; }

        /** Toggle state (TOGGLE). */
        public boolean on() { return on.getAsBoolean(); }

        public void setOn(boolean v) { setOn.set(v); }

        /** Current translation key of the label (CYCLER, ACTION); null for the other kinds. */
        public String labelKey() { return labelKey == null ? null : labelKey.get(); }

        /** Current choice and number of choices (CYCLER). */
        public int index() { return index.getAsInt(); }
        public int count() { return count; }

        /** Steps a cycler to its next choice or runs an action. */
        public void activate() { action.run(); }

        /** False while an action is greyed out; always true for the other kinds. */
        public boolean enabled() { return enabled == null || enabled.getAsBoolean(); }

        /** Current value (SLIDER, CURVED). */
        public double value() { return value.getAsDouble(); }

        /**
         * Sets the value. A slider snaps it to its step from min and clamps it to [min, max]; a
         * curved slider passes it on as given.
         */
        public void setValue(double v) {
            if (kind == Kind.SLIDER) {
                v = min + Math.round((v - min) / step) * step;
                v = Math.max(min, Math.min(max, v));
            }
            setValue.accept(v);
        }

        /** Handle position in [0, 1] (SLIDER, CURVED). */
        public double position() {
            if (kind == Kind.CURVED) return track.toTrack(value());
            return max > min ? Math.max(0, Math.min(1, (value() - min) / (max - min))) : 0;
        }

        /** Sets the value from a handle position in [0, 1] (SLIDER, CURVED). */
        public void setPosition(double t) {
            t = Math.max(0, Math.min(1, t));
            setValue(kind == Kind.CURVED ? track.fromTrack(t) : min + t * (max - min));
        }

        /** Value text shown next to a slider (SLIDER, CURVED); null for the other kinds. */
        public String valueText() {
            if (kind == Kind.SLIDER) return format.format(value());
            if (kind == Kind.CURVED) return track.format(value());
            return null;
        }
    }
}
