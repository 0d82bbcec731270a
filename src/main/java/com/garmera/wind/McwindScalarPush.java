package com.garmera.wind;

import com.garmera.engine.channel.McwindScalars;
import com.garmera.engine.texture.SpriteMetrics;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Wires the gust-bus, clock & dial scalars into the core's {@code McwindScalars}
 * hooks. The core never reads the clock or a dial itself - it reads whatever
 * these resolve to.
 */
public final class McwindScalarPush {

    private McwindScalarPush() {}

    public static void register() {
        // Strength clock.
        McwindScalars.clockSeconds = () -> WindClock.mcwindPhase(partialTick());

        // The gust bus.
        McwindScalars.windStrength = WindControl::strength;
        McwindScalars.gustFloor = WindControl::gustFloor;
        McwindScalars.lightningFlash = WindControl::flash;

        // Lightning kind + live direction.
        McwindScalars.boltIsSnow = () -> WindControl.isSnow() ? 1.0 : 0.0;
        McwindScalars.boltX = WindControl::flashDirX;
        McwindScalars.boltY = WindControl::flashDirY;
        McwindScalars.boltZ = WindControl::flashDirZ;
        // These lambdas read the static fields on every call, so later assignments to those fields
        // are picked up.
        McwindScalars.swell = () -> WindField.SWELL;
        McwindScalars.eddy = () -> WindField.EDDY;

        // Wind style and canopy behaviour.
        McwindScalars.styleDriven = WindField::styleFlag;
        McwindScalars.turbulence = () -> WindField.TURBULENCE;
        McwindScalars.leafCoherence = () -> WindField.CANOPY_AS_ONE ? 1.0 : 0.0;

        // The slow broad-wind drift direction.
        McwindScalars.windDriftX = WindDrift::x;
        McwindScalars.windDriftZ = WindDrift::z;

        // The season placement phase, or -1 when seasons are off.
        McwindScalars.seasonPhase = McwindScalarPush::seasonPhase;

        // The rendered blade heights, measured from the vanilla grass sprites'
        // coverage: the fraction of rows that show pixels is the top cut of the quad.
        McwindScalars.bladeShort = () -> {
            SpriteMetrics.Metrics m = SpriteMetrics.get(Blades.SHORT_SPRITE);
            // A sprite counts as measured only if its metrics are valid and it has at least one
            // opaque pixel. Otherwise the fixed 1.0 height is used.
            return shortBladeBlocks(m.valid() && m.opaqueFraction() > 0.0F, m.visibleTopFraction());
        };
        McwindScalars.bladeTall = () -> {
            SpriteMetrics.Metrics m = SpriteMetrics.get(Blades.TALL_TOP_SPRITE);
            return tallBladeBlocks(m.valid() && m.opaqueFraction() > 0.0F, m.visibleTopFraction());
        };

        // The wind dials.
        McwindScalars.dialGrassAmp = () -> WindDials.of(WindDials.Dial.GRASS);
        McwindScalars.dialLeafAmp = () -> WindDials.of(WindDials.Dial.LEAF);
        McwindScalars.dialFrondAmp = () -> WindDials.of(WindDials.Dial.FROND);
        McwindScalars.dialStalkAmp = () -> WindDials.of(WindDials.Dial.STALK);
        McwindScalars.dialVineAmp = () -> WindDials.of(WindDials.Dial.VINE);
        McwindScalars.dialVineHangAmp = () -> WindDials.of(WindDials.Dial.VINE_HANG);
        McwindScalars.dialFireAmp = () -> WindDials.of(WindDials.Dial.FIRE);
        McwindScalars.dialRainAmp = () -> WindDials.of(WindDials.Dial.RAIN);
        McwindScalars.dialGrassLag = () -> WindDials.of(WindDials.Dial.GRASS_LAG);
        McwindScalars.dialLeafLag = () -> WindDials.of(WindDials.Dial.LEAF_LAG);
        McwindScalars.dialGrassChatter = () -> WindDials.of(WindDials.Dial.GRASS_CHATTER);
        McwindScalars.dialLeafChatter = () -> WindDials.of(WindDials.Dial.LEAF_CHATTER);
        McwindScalars.dialLeafHold = () -> WindDials.of(WindDials.Dial.LEAF_HOLD);
        McwindScalars.dialLeafGust = () -> WindDials.of(WindDials.Dial.LEAF_GUST);
        McwindScalars.dialFireResponse = () -> WindDials.of(WindDials.Dial.FIRE_RESPONSE);
        McwindScalars.dialVineStick = () -> WindDials.of(WindDials.Dial.VINE_STICK);
        McwindScalars.dialGustRate = () -> WindDials.of(WindDials.Dial.GUST_RATE);
        McwindScalars.dialGustLength = () -> WindDials.of(WindDials.Dial.GUST_LENGTH);
        McwindScalars.dialGustWidth = () -> WindDials.of(WindDials.Dial.GUST_WIDTH);
        McwindScalars.dialStalkSpread = () -> WindDials.of(WindDials.Dial.STALK_SPREAD);
        McwindScalars.dialVineFlex = () -> WindDials.of(WindDials.Dial.VINE_FLEX);
        McwindScalars.dialVineUpStiff = () -> WindDials.of(WindDials.Dial.VINE_UP_STIFF);
        McwindScalars.dialVineUpSpring = () -> WindDials.of(WindDials.Dial.VINE_UP_SPRING);
        McwindScalars.dialVineUpSway = () -> WindDials.of(WindDials.Dial.VINE_UP_SWAY);
        McwindScalars.dialVineUpHome = () -> WindDials.of(WindDials.Dial.VINE_UP_HOME);
        McwindScalars.dialVineDownStiff = () -> WindDials.of(WindDials.Dial.VINE_DOWN_STIFF);
        McwindScalars.dialVineDownSpring = () -> WindDials.of(WindDials.Dial.VINE_DOWN_SPRING);
        McwindScalars.dialVineDownHome = () -> WindDials.of(WindDials.Dial.VINE_DOWN_HOME);
        McwindScalars.dialPendantAmp = () -> WindDials.of(WindDials.Dial.PENDANT);
        McwindScalars.dialPendantSway = () -> WindDials.of(WindDials.Dial.PENDANT_SWAY);
        McwindScalars.dialPendantStiff = () -> WindDials.of(WindDials.Dial.PENDANT_STIFF);
        McwindScalars.dialPendantRadius = () -> WindDials.of(WindDials.Dial.PENDANT_RADIUS);

        // This must stay last, so the provider is flagged installed only after every hook above
        // has been assigned.
        McwindScalars.markProviderInstalled();
    }

    /** Game-time partial tick; 0 before a level is present. */
    private static float partialTick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0f;
        return mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /** 0 without a level, -1 while seasons are off, otherwise the season phase of
     *  the current overworld day. */
    private static double seasonPhase() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0.0;
        if (Seasons.isOff()) return -1.0;
        // 24,000 ticks per overworld day. floorDiv rounds toward negative infinity, so a clock of
        // 50,000 gives day 2 and -1 gives day -1, not 0.
        return Seasons.currentPhase(Math.floorDiv(mc.level.getOverworldClockTime(), 24_000L));
    }

    // Vanilla block sprites, by their namespaced texture id.
    private static final class Blades {
        /**
         * withDefaultNamespace puts these ids in the vanilla "minecraft" namespace.
         */
        static final Identifier SHORT_SPRITE = Identifier.withDefaultNamespace("textures/block/short_grass.png");
        static final Identifier TALL_TOP_SPRITE = Identifier.withDefaultNamespace("textures/block/tall_grass_top.png");
    }

    /** Short blade height in blocks: 1.0 when unmeasured, else the visible fraction in [0.5, 1.0]. */
    static double shortBladeBlocks(boolean measured, float visibleTopFraction) {
        if (!measured) return 1.0;
        // For example, 0.3 clamps up to 0.5 and 0.8 stays 0.8.
        return clamp(visibleTopFraction, 0.50f, 1.0f);
    }

    /** Tall double-tile height in blocks: 2.0 when unmeasured, else 1 + the top's visible fraction in [1.2, 2.0]. */
    static double tallBladeBlocks(boolean measured, float visibleTopFractionOfTop) {
        if (!measured) return 2.0;
        // For example, a top fraction of 0.1 gives 1.1, which clamps to 1.2. A fraction of 0.65
        // gives 1.65.
        return clamp(1.0f + visibleTopFractionOfTop, 1.20f, 2.0f);
    }

    private static float clamp(float v, float lo, float hi) {
        // NaN fails both comparisons, so it is returned unchanged.
        return v < lo ? lo : v > hi ? hi : v;
    }
}
