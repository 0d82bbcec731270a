package com.garmera.windcore;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The set of {@link GameplayFeature gameplay features} a server has switched on, and how hard each one
 * blows.
 *
 * <p>Every feature carries <em>two</em> things: an enabled flag and a gust <b>strength</b>. The
 * strength is the server's own "how hard does this feature push" knob, so a server can run a feature but
 * gently.
 *
 * <p>A bitmask alone ({@link #fromMask}) gives every feature its
 * {@linkplain GameplayFeature#defaultStrength() default strength}, enabled or not as the mask says.
 *
 * <p>Immutable; mutate via {@link #with}.
 */
public final class FeatureSet {

    /**
     * Every set built here holds an entry for every feature in both maps, and neither map is
     * handed out mutably: with() copies and asMap() wraps.
     */
    private final EnumMap<GameplayFeature, Boolean> enabled;
    private final EnumMap<GameplayFeature, Float> strength;

    private FeatureSet(EnumMap<GameplayFeature, Boolean> enabled, EnumMap<GameplayFeature, Float> strength) {
        this.enabled = enabled;
        this.strength = strength;
    }

    /** A set with every feature at its default state (off) and every strength at its default. */
    public static FeatureSet allOff() {
        // Filled from defaultOn(), which is false for every feature, so this set is all off.
        EnumMap<GameplayFeature, Boolean> e = new EnumMap<>(GameplayFeature.class);
        EnumMap<GameplayFeature, Float> s = new EnumMap<>(GameplayFeature.class);
        for (GameplayFeature f : GameplayFeature.values()) {
            e.put(f, f.defaultOn());
            s.put(f, f.defaultStrength());
        }
        return new FeatureSet(e, s);
    }

    /** Decode a bitmask. Every feature takes its default strength; enabled comes from the bit. */
    public static FeatureSet fromMask(int mask) {
        EnumMap<GameplayFeature, Boolean> e = new EnumMap<>(GameplayFeature.class);
        EnumMap<GameplayFeature, Float> s = new EnumMap<>(GameplayFeature.class);
        for (GameplayFeature f : GameplayFeature.values()) {
            // Bits the enum does not use are ignored; for example, bit 31 set in the mask turns
            // nothing on.
            e.put(f, (mask & f.bit()) != 0);
            s.put(f, f.defaultStrength());
        }
        return new FeatureSet(e, s);
    }

    /** Whether {@code f} is switched on. */
    public boolean enabled(GameplayFeature f) {
        // Compares against TRUE rather than unboxing, so a missing entry reads as off instead of
        // throwing.
        return Boolean.TRUE.equals(enabled.get(f));
    }

    /** This server's gust strength for {@code f}, falling back to its default when unset. */
    public float strength(GameplayFeature f) {
        Float v = strength.get(f);
        // A missing entry falls back to the enum default rather than to zero.
        return v != null ? v : f.defaultStrength();
    }

    /** The strength to actually apply: zero when {@code f} is off, else its strength. */
    public float effectiveStrength(GameplayFeature f) {
        return enabled(f) ? strength(f) : 0f;
    }

    /** A copy with {@code f} switched to {@code on} (strength unchanged). */
    public FeatureSet with(GameplayFeature f, boolean on) {
        // The current strength is already in 0..4, so passing it back through the clamp leaves it
        // unchanged.
        return with(f, on, strength(f));
    }

    /** A copy with {@code f} switched to {@code on} and its strength set to {@code str}, clamped to 0..4. */
    public FeatureSet with(GameplayFeature f, boolean on, float str) {
        // Both maps are copied so this set stays unchanged; the new set shares no map with it.
        EnumMap<GameplayFeature, Boolean> e = new EnumMap<>(enabled);
        EnumMap<GameplayFeature, Float> s = new EnumMap<>(strength);
        e.put(f, on);
        // Clamped, for example 5.5 to 4, -1 to 0 and NaN to 0.
        s.put(f, clampStrength(str));
        return new FeatureSet(e, s);
    }

    /** The enabled-bitmask, one {@link GameplayFeature#bit()} per switched-on feature. */
    public int mask() {
        int m = 0;
        // For example, PROJECTILE_DRIFT (bit 1) plus PLAYER_PUSH (bit 8) gives 9. Strengths are
        // not carried, so fromMask(mask()) resets every strength to its default.
        for (GameplayFeature f : GameplayFeature.values()) if (enabled(f)) m |= f.bit();
        return m;
    }

    /** True if at least one feature is on. */
    public boolean anyEnabled() {
        // Looks only at the flags, so a set with custom strengths but every feature off still
        // reports false.
        return mask() != 0;
    }

    private static float clampStrength(float v) {
        if (Float.isNaN(v)) return 0f;
        if (v < 0f) return 0f;
        if (v > 4f) return 4f;
        return v;
    }

    /** Read-only view of the enabled flags. */
    public Map<GameplayFeature, Boolean> asMap() {
        return Collections.unmodifiableMap(enabled);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FeatureSet other)) return false;
        // Strengths count too, so two sets with the same mask but different strengths are not
        // equal.
        return enabled.equals(other.enabled) && strength.equals(other.strength);
    }

    @Override
    public int hashCode() {
        // Uses the same two maps as equals, so equal sets hash alike.
        return enabled.hashCode() * 31 + strength.hashCode();
    }
}
