package com.garmera.windcore;

/**
 * The shape of a {@link Gust}'s field.
 *
 * <p>The wire id is the ordinal, so a future shape must append, never reorder.
 */
public enum GustShape {
    /** A ball of {@link Gust#radius} blocks around the gust's centre. */
    SPHERE,
    /** A ball cut to a cone along {@link Gust#dir} with a {@link Gust#CONE_HALF_ANGLE_DEG half-angle}. */
    CONE,
    /**
     * A slab of half-thickness {@link Gust#radius}, unbounded along the plane perpendicular to
     * {@link Gust#dir}.
     */
    WALL,
    /** A spherical shell of mean and half-thickness {@link Gust#radius}. */
    RING,
    /**
     * Horizontal rotation about the vertical through the gust's centre. Strength peaks at
     * {@code 0.35 · radius} and falls to the centre as well as to the rim.
     */
    VORTEX;

    /** Cached {@code values()} backing {@link #fromWire}, so a lookup does not allocate. */
    private static final GustShape[] BY_WIRE = values();

    /** The id this shape is sent as: its ordinal. */
    public int wireId() {
        // Sent ids are ordinals, so reordering or inserting a shape changes what an id already
        // sent means.
        return ordinal();
    }

    /** The shape for a wire id; defaults to {@link #SPHERE} on an out-of-range id. */
    public static GustShape fromWire(int id) {
        // Any id outside 0..4 decodes as SPHERE rather than throwing.
        return id >= 0 && id < BY_WIRE.length ? BY_WIRE[id] : SPHERE;
    }
}
