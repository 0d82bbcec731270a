package com.garmera.windcore;

/**
 * One gust source: position, extent, a shape, a rise/hold/fall timeline, flags, and how fast it travels.
 *
 * <p><b>Every operation below is pure</b> — the same inputs give the same answer on any device, and
 * {@link #originAt} is a deterministic function of the age in ticks. Two callers sampling the same gust
 * at the same point and age compute the same field.
 *
 * <p>This class does no Minecraft I/O.
 */
public record Gust(
        Vec3d origin,
        Vec3d dir,
        float peak,
        float radius,
        int riseTicks,
        int holdTicks,
        int fallTicks,
        GustShape shape,
        int flags,
        float moveSpeed) {

    /** Bit: the gust bends entities' velocity. */
    public static final int PUSHES_ENTITIES = 1;

    /** Bit: the gust bends projectiles' drift. */
    public static final int PUSHES_PROJECTILES = 1 << 1;

    /** Bit: visual-only — bends nothing. */
    public static final int VISUAL_ONLY = 1 << 2;

    /** The cone's opening, from {@link #dir} to its edge. */
    public static final double CONE_HALF_ANGLE_DEG = 35.0;

    /**
     * The cone test compares cosines, here about 0.819, so no arc-cosine is needed per sample.
     */
    private static final double CONE_COS_LIMIT = Math.cos(Math.toRadians(CONE_HALF_ANGLE_DEG));

    /** Where the vortex's core becomes its annulus, as a fraction of {@link #radius}. */
    private static final double VORTEX_CORE_FRACTION = 0.35;

    /**
     * A non-positive or NaN radius becomes 0.001, so falloff never divides by zero. Negative tick
     * counts become 0, so lifetimeTicks() is never below any single phase.
     */
    public Gust {
        dir = dir.normalized();
        radius = radius > 0 ? radius : 0.001f;
        riseTicks = Math.max(0, riseTicks);
        holdTicks = Math.max(0, holdTicks);
        fallTicks = Math.max(0, fallTicks);
    }

    /** Ticks from birth to the end of the fall. */
    public int lifetimeTicks() {
        return riseTicks + holdTicks + fallTicks;
    }

    public boolean movesAnything() {
        // VISUAL_ONLY overrides the push bits. For example, flags 5 (PUSHES_ENTITIES |
        // VISUAL_ONLY) moves nothing.
        return (flags & VISUAL_ONLY) == 0 && (flags & (PUSHES_ENTITIES | PUSHES_PROJECTILES)) != 0;
    }

    public boolean pushesEntities() {
        return (flags & VISUAL_ONLY) == 0 && (flags & PUSHES_ENTITIES) != 0;
    }

    public boolean pushesProjectiles() {
        return (flags & VISUAL_ONLY) == 0 && (flags & PUSHES_PROJECTILES) != 0;
    }

    /** True when the gust carries itself through space rather than holding {@link #origin} forever. */
    public boolean isMoving() {
        return moveSpeed != 0f;
    }

    /** Where the gust's centre is at {@code ageTicks} — {@link #origin} plus the distance flown along {@link #dir}. */
    public Vec3d originAt(double ageTicks) {
        if (!isMoving()) return origin;
        // moveSpeed is in blocks per 20 ticks. For example, speed 4 at age 10 gives 2 blocks along
        // dir, and a negative speed travels against dir.
        double travelled = moveSpeed * (ageTicks / 20.0);
        return new Vec3d(
                origin.x() + dir.x() * travelled,
                origin.y() + dir.y() * travelled,
                origin.z() + dir.z() * travelled);
    }

    /**
     * The rise → hold → fall amplitude at {@code ageTicks}: 0 before birth and at or after the end of the
     * lifetime, ramping up over {@link #riseTicks}, full through {@link #holdTicks}, and easing back out
     * over {@link #fallTicks}. Both ramps use a cubic smoothstep, so a gust fades in and out rather than
     * switching.
     */
    public double amplitudeAt(double ageTicks) {
        int life = lifetimeTicks();
        // The end is exclusive, so at exactly age == lifetime the amplitude is already 0.
        if (ageTicks < 0 || ageTicks >= life || life == 0) return 0;
        if (ageTicks < riseTicks) {
            // For example, with riseTicks 10, age 5 gives 0.5 and age 2.5 gives about 0.156.
            return smoothstep(0, riseTicks, ageTicks);
        }
        double holdEnd = (double) riseTicks + holdTicks;
        if (ageTicks < holdEnd) {
            return 1.0;
        }
        if (fallTicks == 0) {
            // Nothing to fall through: no gust.
            return 0;
        }
        // For example, with rise 0, hold 10 and fall 10, age 15 gives 1 − 0.5 = 0.5.
        return 1.0 - smoothstep(holdEnd, holdEnd + fallTicks, ageTicks);
    }

    /**
     * The spatial falloff in {@code [0, 1]} for a point at {@code (px, py, pz)} when the gust's centre is
     * at {@link #originAt}{@code (ageTicks)}, before {@link #peak} and the amplitude are applied. Soft at
     * the edge, so an entity sliding out of a gust's reach does not snap.
     *
     * <p>Takes the point rather than a distance because {@link GustShape#CONE} needs the angle between
     * {@link #dir} and the direction to the point.
     */
    public double spatialFalloff(double px, double py, double pz, double ageTicks) {
        Vec3d c = originAt(ageTicks);
        double dx = px - c.x();
        double dy = py - c.y();
        double dz = pz - c.z();
        return switch (shape) {
            case SPHERE -> {
                double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // 1 at the centre and 0 at the radius. For example, half the radius gives 0.5.
                yield 1.0 - smoothstep(0.0, radius, r);
            }
            case CONE -> {
                // A ball plus an angular bound: the angle tapers the range, so it can gate but never
                // extend it.
                double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
                double radial = 1.0 - smoothstep(0.0, radius, r);
                // Outside the ball the angle is not worth computing.
                if (radial <= 0) yield 0.0;
                if (r < 1.0e-6) yield radial; // on the apex, direction is undefined; call it on-axis
                double cos = (dx * dir.x() + dy * dir.y() + dz * dir.z()) / r;
                // 1 on the axis and 0 at 35° or wider; points behind the apex (cos < 0) are always
                // 0.
                double angular = smoothstep(CONE_COS_LIMIT, 1.0, cos);
                yield radial * angular;
            }
            case WALL -> {
                // A slab: everything within radius of the plane through the centre perpendicular to dir.
                double along = Math.abs(dx * dir.x() + dy * dir.y() + dz * dir.z());
                // Lateral distance is ignored, so the slab has no edge along the plane.
                yield 1.0 - smoothstep(0.0, radius, along);
            }
            case RING -> {
                // A shell at radius, not a fill.
                double r = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // 1 at distance radius from the centre, falling to 0 at the centre and at 2 ×
                // radius.
                yield 1.0 - smoothstep(0.0, radius, Math.abs(r - radius));
            }
            case VORTEX -> {
                // Strength peaks on a horizontal ring of radius VORTEX_CORE_FRACTION * radius and falls to
                // the centre as well as to the rim.
                double rh = Math.sqrt(dx * dx + dz * dz);
                double core = radius * VORTEX_CORE_FRACTION;
                if (rh <= core) {
                    // For example, with radius 10 the core is 3.5; strength is 0 on the axis and 1
                    // at 3.5 blocks.
                    yield smoothstep(0.0, core, rh);
                }
                yield 1.0 - smoothstep(core, radius, rh);
            }
        };
    }

    /** Field magnitude at a position: {@code peak × amplitude × spatial}. */
    public double strengthAt(double px, double py, double pz, double ageTicks) {
        double amp = amplitudeAt(ageTicks);
        // Outside the lifetime this skips the spatial work entirely.
        if (amp <= 0) return 0;
        return peak * amp * spatialFalloff(px, py, pz, ageTicks);
    }

    /** The push for a point: direction by shape, scaled by {@link #strengthAt}. */
    public Vec3d pushAt(double px, double py, double pz, double ageTicks) {
        double strength = strengthAt(px, py, pz, ageTicks);
        if (strength <= 0) return Vec3d.ZERO;
        Vec3d c = originAt(ageTicks);
        double dx = px - c.x();
        double dy = py - c.y();
        double dz = pz - c.z();
        return switch (shape) {
            // Both sides of a wall, and every point of a cone, are pushed the same way along dir.
            case CONE, WALL -> dir.scale(strength);
            case VORTEX -> {
                // Horizontal spin about the vertical through the centre, plus a small inward term so it
                // does not whirl an entity straight back out. Independent of dir.
                Vec3d tangent = new Vec3d(-dz, 0, dx).normalized();
                if (tangent.equals(Vec3d.ZERO)) yield Vec3d.ZERO; // on the axis, the spin has no direction
                // The inward term is a quarter of the spin's unit length, so the horizontal push
                // is about 1.03 × strength.
                Vec3d inward = new Vec3d(-dx, 0, -dz).normalized().scale(0.25);
                yield new Vec3d(
                        (tangent.x() + inward.x()) * strength,
                        0,
                        (tangent.z() + inward.z()) * strength);
            }
            default -> {
                // Out from the centre. Degenerate exactly at the centre, where the direction is
                // undefined — so fall back to dir.
                Vec3d radial = new Vec3d(dx, dy, dz).normalized();
                yield radial.equals(Vec3d.ZERO) ? dir.scale(strength) : radial.scale(strength);
            }
        };
    }

    /** Cubic smoothstep, clamped: 0 at/below {@code edge0}, 1 at/above {@code edge1}, eased between. */
    private static double smoothstep(double edge0, double edge1, double x) {
        // Equal or reversed edges act as a step at edge0 instead of dividing by zero.
        if (edge1 <= edge0) return x < edge0 ? 0.0 : 1.0;
        double t = (x - edge0) / (edge1 - edge0);
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        // 3t² − 2t³ has zero slope at both ends, so ramps and edges start and finish without a
        // jump; t = 0.5 gives 0.5.
        return t * t * (3.0 - 2.0 * t);
    }
}
