package com.garmera.engine.channel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.DoubleSupplier;

/**
 * The scalar hooks the engine hands a shader pack, each published as the Iris uniform
 * {@code mcw_<name>} (see {@code engine.mixin.McwindScalarsUniformsMixin}). The core never reads a
 * clock, dial or preset itself: a provider (WindLink's {@code McwindScalarPush}) assigns the hooks,
 * and until it does each one reads a neutral value. Hooks are read on the render thread.
 */
public final class McwindScalars {
    private McwindScalars() {}

    /** The wind clock, in seconds. */
    public static volatile DoubleSupplier clockSeconds = () -> 0.0;

    /** The gust bus: steering strength, gust floor and the lightning flash (0..1). */
    public static volatile DoubleSupplier windStrength = () -> 1.0;
    public static volatile DoubleSupplier gustFloor = () -> 0.0;
    public static volatile DoubleSupplier lightningFlash = () -> 0.0;

    /** The last bolt: 1 for a snow-storm bolt, and the unit direction toward it (straight up by default). */
    public static volatile DoubleSupplier boltIsSnow = () -> 0.0;
    public static volatile DoubleSupplier boltX = () -> 0.0;
    public static volatile DoubleSupplier boltY = () -> 1.0;
    public static volatile DoubleSupplier boltZ = () -> 0.0;

    /** The wind's shape: swell and eddy weights, 1 while the mod drives the shader wind, turbulence, canopy coherence. */
    public static volatile DoubleSupplier swell = () -> 0.0;
    public static volatile DoubleSupplier eddy = () -> 0.0;
    public static volatile DoubleSupplier styleDriven = () -> 0.0;
    public static volatile DoubleSupplier turbulence = () -> 0.0;
    public static volatile DoubleSupplier leafCoherence = () -> 0.0;

    /** The slow broad-wind drift offset, in blocks. */
    public static volatile DoubleSupplier windDriftX = () -> 0.0;
    public static volatile DoubleSupplier windDriftZ = () -> 0.0;

    /** The season phase 0..4, or -1 while seasons are off. */
    public static volatile DoubleSupplier seasonPhase = () -> -1.0;

    /** Rendered blade heights in blocks of the short and the tall grass. */
    public static volatile DoubleSupplier bladeShort = () -> 1.0;
    public static volatile DoubleSupplier bladeTall = () -> 2.0;

    /** The wind dials (multipliers, 1 neutral; the two home dials 0). */
    public static volatile DoubleSupplier dialGrassAmp = () -> 1.0;
    public static volatile DoubleSupplier dialLeafAmp = () -> 1.0;
    public static volatile DoubleSupplier dialFrondAmp = () -> 1.0;
    public static volatile DoubleSupplier dialStalkAmp = () -> 1.0;
    public static volatile DoubleSupplier dialVineAmp = () -> 1.0;
    public static volatile DoubleSupplier dialVineHangAmp = () -> 1.0;
    public static volatile DoubleSupplier dialFireAmp = () -> 1.0;
    public static volatile DoubleSupplier dialRainAmp = () -> 1.0;
    public static volatile DoubleSupplier dialGrassLag = () -> 1.0;
    public static volatile DoubleSupplier dialLeafLag = () -> 1.0;
    public static volatile DoubleSupplier dialGrassChatter = () -> 1.0;
    public static volatile DoubleSupplier dialLeafChatter = () -> 1.0;
    public static volatile DoubleSupplier dialLeafHold = () -> 1.0;
    public static volatile DoubleSupplier dialLeafGust = () -> 1.0;
    public static volatile DoubleSupplier dialFireResponse = () -> 1.0;
    public static volatile DoubleSupplier dialVineStick = () -> 1.0;
    public static volatile DoubleSupplier dialGustRate = () -> 1.0;
    public static volatile DoubleSupplier dialGustLength = () -> 1.0;
    public static volatile DoubleSupplier dialGustWidth = () -> 1.0;
    public static volatile DoubleSupplier dialStalkSpread = () -> 1.0;
    public static volatile DoubleSupplier dialVineFlex = () -> 1.0;
    public static volatile DoubleSupplier dialVineUpStiff = () -> 1.0;
    public static volatile DoubleSupplier dialVineUpSpring = () -> 1.0;
    public static volatile DoubleSupplier dialVineUpSway = () -> 1.0;
    public static volatile DoubleSupplier dialVineUpHome = () -> 0.0;
    public static volatile DoubleSupplier dialVineDownStiff = () -> 1.0;
    public static volatile DoubleSupplier dialVineDownSpring = () -> 1.0;
    public static volatile DoubleSupplier dialVineDownHome = () -> 0.0;
    public static volatile DoubleSupplier dialPendantAmp = () -> 1.0;
    public static volatile DoubleSupplier dialPendantSway = () -> 1.0;
    public static volatile DoubleSupplier dialPendantStiff = () -> 1.0;
    public static volatile DoubleSupplier dialPendantRadius = () -> 1.0;

    private static volatile boolean providerInstalled = false;

    /** Called by the provider once every hook it serves is assigned. */
    public static void markProviderInstalled() {
        providerInstalled = true;
    }

    /** Whether a provider has assigned the hooks; before that every one reads neutral. */
    public static boolean isProviderInstalled() {
        return providerInstalled;
    }

    /**
     * Every hook by name (the uniform is {@code mcw_} + name), in a fixed order. Each entry reads
     * the field when called, so a hook assigned later is still seen.
     */
    public static Map<String, DoubleSupplier> hooks() {
        Map<String, DoubleSupplier> m = new LinkedHashMap<>();
        m.put("clockSeconds", () -> clockSeconds.getAsDouble());
        m.put("windStrength", () -> windStrength.getAsDouble());
        m.put("gustFloor", () -> gustFloor.getAsDouble());
        m.put("lightningFlash", () -> lightningFlash.getAsDouble());
        m.put("boltIsSnow", () -> boltIsSnow.getAsDouble());
        m.put("boltX", () -> boltX.getAsDouble());
        m.put("boltY", () -> boltY.getAsDouble());
        m.put("boltZ", () -> boltZ.getAsDouble());
        m.put("swell", () -> swell.getAsDouble());
        m.put("eddy", () -> eddy.getAsDouble());
        m.put("styleDriven", () -> styleDriven.getAsDouble());
        m.put("turbulence", () -> turbulence.getAsDouble());
        m.put("leafCoherence", () -> leafCoherence.getAsDouble());
        m.put("windDriftX", () -> windDriftX.getAsDouble());
        m.put("windDriftZ", () -> windDriftZ.getAsDouble());
        m.put("seasonPhase", () -> seasonPhase.getAsDouble());
        m.put("bladeShort", () -> bladeShort.getAsDouble());
        m.put("bladeTall", () -> bladeTall.getAsDouble());
        m.put("dialGrassAmp", () -> dialGrassAmp.getAsDouble());
        m.put("dialLeafAmp", () -> dialLeafAmp.getAsDouble());
        m.put("dialFrondAmp", () -> dialFrondAmp.getAsDouble());
        m.put("dialStalkAmp", () -> dialStalkAmp.getAsDouble());
        m.put("dialVineAmp", () -> dialVineAmp.getAsDouble());
        m.put("dialVineHangAmp", () -> dialVineHangAmp.getAsDouble());
        m.put("dialFireAmp", () -> dialFireAmp.getAsDouble());
        m.put("dialRainAmp", () -> dialRainAmp.getAsDouble());
        m.put("dialGrassLag", () -> dialGrassLag.getAsDouble());
        m.put("dialLeafLag", () -> dialLeafLag.getAsDouble());
        m.put("dialGrassChatter", () -> dialGrassChatter.getAsDouble());
        m.put("dialLeafChatter", () -> dialLeafChatter.getAsDouble());
        m.put("dialLeafHold", () -> dialLeafHold.getAsDouble());
        m.put("dialLeafGust", () -> dialLeafGust.getAsDouble());
        m.put("dialFireResponse", () -> dialFireResponse.getAsDouble());
        m.put("dialVineStick", () -> dialVineStick.getAsDouble());
        m.put("dialGustRate", () -> dialGustRate.getAsDouble());
        m.put("dialGustLength", () -> dialGustLength.getAsDouble());
        m.put("dialGustWidth", () -> dialGustWidth.getAsDouble());
        m.put("dialStalkSpread", () -> dialStalkSpread.getAsDouble());
        m.put("dialVineFlex", () -> dialVineFlex.getAsDouble());
        m.put("dialVineUpStiff", () -> dialVineUpStiff.getAsDouble());
        m.put("dialVineUpSpring", () -> dialVineUpSpring.getAsDouble());
        m.put("dialVineUpSway", () -> dialVineUpSway.getAsDouble());
        m.put("dialVineUpHome", () -> dialVineUpHome.getAsDouble());
        m.put("dialVineDownStiff", () -> dialVineDownStiff.getAsDouble());
        m.put("dialVineDownSpring", () -> dialVineDownSpring.getAsDouble());
        m.put("dialVineDownHome", () -> dialVineDownHome.getAsDouble());
        m.put("dialPendantAmp", () -> dialPendantAmp.getAsDouble());
        m.put("dialPendantSway", () -> dialPendantSway.getAsDouble());
        m.put("dialPendantStiff", () -> dialPendantStiff.getAsDouble());
        m.put("dialPendantRadius", () -> dialPendantRadius.getAsDouble());
        return m;
    }
}
