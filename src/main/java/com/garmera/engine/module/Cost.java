package com.garmera.engine.module;

/** Rough performance cost of a setting, shown next to its control. */
public enum Cost {
    /** No measurable frame or tick cost. */
    FREE,
    /** Some per-tick or per-frame work. */
    LIGHT,
    /** Noticeable frame-time cost. */
    HEAVY
}
