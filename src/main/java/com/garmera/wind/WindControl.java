/*
 * Holds the global wind state shared across threads: the selected preset, tuned strength and gust
 * floor for each preset, a snow flag, a lightning flash level and direction, and a pending flash
 * schedule. Every setter raises one shared dirty flag, and consumeDirty reports and clears it, so
 * a consumer learns that something changed since its last check. strength and gustFloor pass the
 * current preset's tuned value through WindStrengthArbiter before returning it. triggerFlash
 * builds an array of brightness values, and tickFlash plays it back one entry per call.
 */
package com.garmera.wind;

import com.garmera.engine.wind.WindStrengthArbiter;

import java.util.Random;

public final class WindControl {

	private WindControl() {}

	public enum Preset {
		AUTO(1.0F, 0.08F, "auto - the world's own natural wind"),
		CALM(0.35F, 0.0F, "calm - barely a breath"),
		BREEZY(1.1F, 0.18F, "breezy - a steady, pleasant wind"),
		GUSTY(1.7F, 0.45F, "gusty - hard, frequent gusts sweeping through"),
		STORM(3.0F, 0.3F, "storm - a howling gale, gust walls sweeping through");

		public final float baseStrength;
		public final float baseGustFloor;
		public final String blurb;

		Preset(float baseStrength, float baseGustFloor, String blurb) {
			this.baseStrength = baseStrength;
			this.baseGustFloor = baseGustFloor;
			this.blurb = blurb;
		}
	}

	public static final float MAX_STRENGTH = 4.0F;

	/**
	 * Both arrays are indexed by preset ordinal and start as copies of each preset's base values;
	 * the arrays are final, so resetTuning writes the bases back in place.
	 */
	private static final float[] tunedStrength = shippedStrengths();
	private static final float[] tunedGustFloor = shippedGustFloors();

	private static float[] shippedStrengths() {
		float[] out = new float[Preset.values().length];
		for (Preset p : Preset.values()) out[p.ordinal()] = p.baseStrength;
		return out;
	}

	private static float[] shippedGustFloors() {
		float[] out = new float[Preset.values().length];
		for (Preset p : Preset.values()) out[p.ordinal()] = p.baseGustFloor;
		return out;
	}

	public static void resetTuning() {
		for (Preset p : Preset.values()) {
			tunedStrength[p.ordinal()] = p.baseStrength;
			tunedGustFloor[p.ordinal()] = p.baseGustFloor;
		}
		dirty = true;
	}

	public static float strengthOf(Preset p) { return tunedStrength[p.ordinal()]; }
	public static float gustFloorOf(Preset p) { return tunedGustFloor[p.ordinal()]; }
	public static void setStrengthOf(Preset p, float v) {
		// Clamped to 0..MAX_STRENGTH, so 5.0 stores 4.0 and -1 stores 0.
		tunedStrength[p.ordinal()] = Math.max(0.0F, Math.min(MAX_STRENGTH, v));
		dirty = true;
	}
	public static void setGustFloorOf(Preset p, float v) {
		// The gust floor is clamped to 0..1.
		tunedGustFloor[p.ordinal()] = Math.max(0.0F, Math.min(1.0F, v));
		dirty = true;
	}

	/**
	 * Uses exact float equality, so any stored value that differs from the base, however slightly,
	 * counts as tuned.
	 */
	public static boolean tuningIsStock() {
		for (Preset p : Preset.values())
			if (tunedStrength[p.ordinal()] != p.baseStrength
					|| tunedGustFloor[p.ordinal()] != p.baseGustFloor) return false;
		return true;
	}

	private static final Random RAND = new Random();
	private static volatile Preset current = Preset.AUTO;
	/**
	 * Starts true so that the first consumeDirty call reports a change.
	 */
	private static volatile boolean dirty = true;

	private static volatile float flash = 0.0F;
	private static volatile boolean snow = false;
	private static volatile float flashDirX = 0.0F;
	private static volatile float flashDirY = 1.0F;
	private static volatile float flashDirZ = 0.0F;

	/**
	 * Non-null only while a flash sequence is playing; schedIdx is the next entry to play.
	 */
	private static volatile float[] schedule = null;
	private static volatile int schedIdx = 0;

	public static Preset current() { return current; }
	public static float strength() {
		return WindStrengthArbiter.strength(strengthOf(current));
	}
	public static float gustFloor() {
		return WindStrengthArbiter.gustFloor(gustFloorOf(current));
	}
	public static float flash() { return flash; }
	public static boolean isSnow() { return snow; }
	public static float flashDirX() { return flashDirX; }
	public static float flashDirY() { return flashDirY; }
	public static float flashDirZ() { return flashDirZ; }

	public static void setFlashDir(float x, float y, float z) {
		flashDirX = x;
		flashDirY = y;
		flashDirZ = z;
		dirty = true;
	}

	public static void set(Preset p) {
		current = p;
		dirty = true;
	}

	public static void setSnow(boolean s) {
		// Marks dirty only on a real change, so repeating the same value costs the consumer
		// nothing.
		if (s != snow) {
			snow = s;
			dirty = true;
		}
	}

	public static void triggerFlash() {
		// Ignored while a sequence is still playing. There are 2 to 4 flashes in an array of 4 + 6
		// * flashes ticks, for 16 to 28 ticks, and the trailing zeros keep the light dark before
		// the schedule ends.
		if (schedule != null) return;
		int flashes = 2 + RAND.nextInt(3);
		int len = 4 + flashes * 6;
		float[] s = new float[len];
		int t = RAND.nextInt(2);
		for (int f = 0; f < flashes; f++) {
			// The first flash peaks at 1.0..1.35 and later ones at 0.55..0.9.
			float peak = (f == 0 ? 1.0F : 0.55F) + RAND.nextFloat() * 0.35F;
			int dur = 2 + RAND.nextInt(2);
			for (int d = 0; d < dur && t + d < len; d++) {
				// Linear decay over dur ticks. For peak 1.2 and dur 3 this gives 1.2, 0.8, 0.4.
				// Where flashes overlap, the brighter value wins.
				float v = peak * (1.0F - (float) d / dur);
				if (v > s[t + d]) s[t + d] = v;
			}
			// Each flash starts 1 to 3 idle ticks after the previous one ends.
			t += dur + 1 + RAND.nextInt(3);
		}
		schedule = s;
		schedIdx = 0;
		dirty = true;
	}

	public static void tickFlash() {
		float[] s = schedule;
		if (s != null) {
			// After the last entry the schedule is dropped and flash is forced back to 0.
			flash = schedIdx < s.length ? s[schedIdx] : 0.0F;
			schedIdx++;
			dirty = true;
			if (schedIdx >= s.length) {
				schedule = null;
				flash = 0.0F;
			}
		} else if (flash != 0.0F) {
			flash = 0.0F;
			dirty = true;
		}
	}

	public static void tickStorm(float rain) {
		// Dirty is raised only when the arbiter reports that its storm state changed.
		if (WindStrengthArbiter.tickStorm(rain)) dirty = true;
	}

	public static boolean consumeDirty() {
		// Returns true once for any number of changes made since the previous call.
		if (dirty) {
			dirty = false;
			return true;
		}
		return false;
	}
}
