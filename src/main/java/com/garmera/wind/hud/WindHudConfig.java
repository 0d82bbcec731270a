package com.garmera.wind.hud;

/**
 * Runtime config for the wind compass HUD.
 *
 * <p>{@link #enabled} controls whether the wind compass HUD is drawn. {@link #opacity}
 * is a 0.15-1.0 scale on the effective alpha.</p>
 */
public final class WindHudConfig {

    /**
     * Static holder, never instantiated. Fields are volatile so settings writes are visible to
     * threads that read them.
     */
    private WindHudConfig() {}

    /** Whether the compass is drawn; on by default. */
    public static volatile boolean enabled = true;

    /** Arrow opacity multiplier; applied to the fade alpha before packing. */
    public static volatile double opacity = 1.0;

}
