package com.garmera.windcore;

/**
 * The eleven gameplay effects a Windlink server can switch on.
 *
 * <p>Each entry has a stable {@link #configKey()} so the settings file is hand-editable and survives the
 * enum being reordered. The order here is {@linkplain #bit() the bit position}.
 *
 * <p>Every feature defaults off; each carries its own default strength.
 */
public enum GameplayFeature {

    /** Arrows, snowballs and eggs drift with the wind. */
    PROJECTILE_DRIFT("projectile_drift", 1.0f),

    /** A boat with no one in it is carried by the gust. */
    BOAT_DRIFT_UNRIDDEN("boat_drift_unridden", 1.0f),

    /** A boat <em>with</em> a rider is carried too, at a reduced default strength. */
    BOAT_DRIFT_RIDDEN("boat_drift_ridden", 0.6f),

    /** Players are pushed a little by a gust. */
    PLAYER_PUSH("player_push", 0.5f),

    /** Gliding yaws with the wind. */
    ELYTRA_WIND("elytra_wind", 1.0f),

    /** Item entities get a small drift; default strength is a fraction of full. */
    ITEM_ENTITY_DRIFT("item_entity_drift", 0.3f),

    /** The wind biases where fire travels. */
    FIRE_SPREAD_BIAS("fire_spread_bias", 1.0f),

    /** Mobs bend along the wind. */
    MOB_PUSH("mob_push", 0.6f),

    /** Vanilla's gust events (wind-charge pushes, breeze knockback). Strength scales the magnitude. */
    GUST_EVENTS("gust_events", 1.0f),

    /** Vanilla particle bursts at wind-charge pops. */
    GUST_VANILLA_PARTICLES("gust_vanilla_particles", 1.0f),

    /** Vanilla wind-charge sounds. */
    GUST_VANILLA_SOUND("gust_vanilla_sound", 1.0f);

    /**
     * byConfigKey matches this exact string, case-sensitively, so renaming a key stops existing
     * settings lines from being recognised.
     */
    private final String configKey;
    private final float defaultStrength;

    GameplayFeature(String configKey, float defaultStrength) {
        this.configKey = configKey;
        this.defaultStrength = defaultStrength;
    }

    /** The key as it appears in the settings file. */
    public String configKey() {
        return configKey;
    }

    public float defaultStrength() {
        return defaultStrength;
    }

    /**
     * False for every entry, which is what keeps FeatureSet.allOff() all off.
     */
    public boolean defaultOn() {
        return false;
    }

    /** The bit this feature occupies in a {@link FeatureSet#mask()}. */
    public int bit() {
        // The bit follows the declaration order: PROJECTILE_DRIFT is 1 and GUST_VANILLA_SOUND is
        // 1024. Inserting or reordering entries changes what a stored mask means, and an int mask
        // holds at most 32 features.
        return 1 << ordinal();
    }

    /** Resolve a settings-file key to a feature, or {@code null} if unknown. */
    public static GameplayFeature byConfigKey(String key) {
        // A linear scan over eleven entries; a null key matches nothing and returns null.
        for (GameplayFeature f : values()) {
            if (f.configKey.equals(key)) return f;
        }
        return null;
    }
}
