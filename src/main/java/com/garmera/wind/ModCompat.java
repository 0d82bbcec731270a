package com.garmera.wind;

import net.fabricmc.loader.api.FabricLoader;

/** Optional integrations (BetterSmoke, Iris, Sodium, DH, Voxy): detection plus the smoke drive settings. */
public final class ModCompat {
    private ModCompat() {}

    /**
     * The loader is asked again on every call; nothing is cached here.
     */
    public static boolean betterSmoke() { return FabricLoader.getInstance().isModLoaded("bettersmoke"); }
    public static boolean iris() { return FabricLoader.getInstance().isModLoaded("iris"); }
    public static boolean sodium() { return FabricLoader.getInstance().isModLoaded("sodium"); }
    public static boolean distantHorizons() { return FabricLoader.getInstance().isModLoaded("distanthorizons"); }
    public static boolean voxy() { return FabricLoader.getInstance().isModLoaded("voxy"); }

    // BetterSmoke smoke drive: smokeBase + smokeGain * speed ^ smokePresetPower.
    public static boolean betterSmokeOwnsCampfire = true;  // which smoke stream owns the campfire
    public static boolean betterSmokeShareWind = true;     // WindLink wind is shared with BetterSmoke
    /**
     * These defaults must match the fallbacks in ModsModule.load. With the defaults, speed 4
     * drives 0.85 + 2.6 * 4^0.5 = 6.05.
     */
    public static float smokeBase = 0.85f;
    public static float smokeGain = 2.6f;
    public static float smokePresetPower = 0.5f;
}
