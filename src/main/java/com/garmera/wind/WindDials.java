/*
 * Holds multipliers for wind effects, one for each pair of dial and preset, in one flat array.
 * Stored values are clamped to 0..MAX. Every dial defaults to 1 except the two home dials, which
 * default to 0. The overloads without a preset resolve it through WindControl.current(), so they
 * read and write the slot of whichever preset is active at that moment. configKey builds a
 * distinct name for each pair.
 */
package com.garmera.wind;

import java.util.Locale;

public final class WindDials {

	private WindDials() {}

	public enum Dial {
		GRASS("grassAmp"),
		LEAF("leafAmp"),
		FROND("frondAmp"),
		STALK("stalkAmp"),
		VINE("vineAmp"),
		VINE_HANG("vineHangAmp"),
		FIRE("fireAmp"),
		RAIN("rainAmp"),
		GRASS_LAG("grassLag"),
		LEAF_LAG("leafLag"),
		GRASS_CHATTER("grassChatter"),
		LEAF_CHATTER("leafChatter"),
		LEAF_HOLD("leafHold"),
		LEAF_GUST("leafGust"),
		FIRE_RESPONSE("fireResponse"),
		VINE_STICK("vineStick"),
		GUST_RATE("gustRate"),
		GUST_LENGTH("gustLength"),
		GUST_WIDTH("gustWidth"),
		STALK_SPREAD("stalkSpread"),
		VINE_FLEX("vineFlex"),
		VINE_UP_STIFF("vineUpStiff"),
		VINE_UP_SPRING("vineUpSpring"),
		VINE_UP_SWAY("vineUpSway"),
		VINE_UP_HOME("vineUpHome"),
		VINE_DOWN_STIFF("vineDownStiff"),
		VINE_DOWN_SPRING("vineDownSpring"),
		VINE_DOWN_HOME("vineDownHome"),
		BANNER("bannerAmp"),
		BANNER_LUFF("bannerLuff"),
		BANNER_FLEX("bannerFlex"),
		BANNER_WEIGHT("bannerWeight"),
		PENDANT("pendantAmp"),
		PENDANT_SWAY("pendantSway"),
		PENDANT_STIFF("pendantStiff"),
		PENDANT_RADIUS("pendantRadius"),
		SIGN("signAmp");

		public final String key;

		Dial(String key) { this.key = key; }
	}

	public static final float DEFAULT = 1.0F;
	public static float defaultOf(Dial d) {
		return (d == Dial.VINE_UP_HOME || d == Dial.VINE_DOWN_HOME) ? 0.0F : DEFAULT;
	}
	public static final float MAX = 3.0F;

	private static final int PRESETS = WindControl.Preset.values().length;
	/**
	 * The layout is dial-major: all preset slots of one dial sit next to each other.
	 */
	private static final float[] tuned = fresh();

	private static float[] fresh() {
		float[] out = new float[Dial.values().length * PRESETS];
		for (Dial d : Dial.values())
			for (int p = 0; p < PRESETS; p++) out[d.ordinal() * PRESETS + p] = defaultOf(d);
		return out;
	}

	private static int index(Dial d, WindControl.Preset p) {
		// With 5 presets, LEAF (ordinal 1) under GUSTY (ordinal 3) maps to 1 * 5 + 3 = 8.
		return d.ordinal() * PRESETS + p.ordinal();
	}

	public static float of(Dial d, WindControl.Preset p) { return tuned[index(d, p)]; }
	public static float of(Dial d) { return of(d, WindControl.current()); }

	public static void set(Dial d, WindControl.Preset p, float v) {
		// Clamped to 0..MAX, so 4.0 stores 3.0.
		tuned[index(d, p)] = Math.max(0.0F, Math.min(MAX, v));
	}
	public static void set(Dial d, float v) { set(d, WindControl.current(), v); }

	public static void resetAll() {
		float[] neutral = fresh();
		// Copies into the existing array because tuned is final.
		System.arraycopy(neutral, 0, tuned, 0, tuned.length);
	}

	public static void reset(WindControl.Preset p) {
		for (Dial d : Dial.values()) tuned[index(d, p)] = defaultOf(d);
	}

	public static boolean isStock() {
		// True only when every dial of every preset is at its default.
		for (WindControl.Preset p : WindControl.Preset.values())
			if (!isStock(p)) return false;
		return true;
	}

	public static boolean isStock(WindControl.Preset p) {
		// Uses exact float equality against each dial's own default.
		for (Dial d : Dial.values()) if (tuned[index(d, p)] != defaultOf(d)) return false;
		return true;
	}

	public static String configKey(Dial d, WindControl.Preset p) {
		// For example, configKey(LEAF_LAG, STORM) gives "storm_leafLag". Locale.ROOT keeps the
		// lowercasing independent of the default locale.
		return p.name().toLowerCase(Locale.ROOT) + "_" + d.key;
	}
}
