/*
 * Procedural wind: for a world position, a time in seconds and a rain amount, sample returns a
 * horizontal velocity and a gust level. The base heading wanders with value noise over time. Gusts
 * come from four noise octaves laid out along and across that heading, scaled by the active
 * preset's WindDials. The curl of a noise potential bends the direction into eddies. Altitude,
 * veer and diurnal helpers scale or rotate results; timeOfDay and the public tuning fields are
 * shared static state that is read on every sample.
 */
package com.garmera.wind;

public final class WindField {

	private WindField() {}

	public record Wind(float vx, float vz, float gust) {}


	private static volatile int timeOfDay = 6000;

	public static void setTimeOfDay(int tod) { timeOfDay = tod; }
	public static int timeOfDay() { return timeOfDay; }


	private static float fr(float x) { return x - (float) Math.floor(x); }

	static float hash(float px, float pz) {
		// A cheap float hash: lattice coordinates map to a repeatable pseudo-random value in
		// [0,1).
		float p3x = fr(px * 0.1031f), p3y = fr(pz * 0.1031f), p3z = p3x;
		float dot = p3x * (p3y + 33.33f) + p3y * (p3z + 33.33f) + p3z * (p3x + 33.33f);
		p3x += dot;
		p3y += dot;
		p3z += dot;
		return fr((p3x + p3y) * p3z);
	}

	static float noise(float px, float pz) {
		// Value noise that bilinearly blends the hashes at the four surrounding integer corners.
		// The weights are smoothed by 3f²-2f³, so the noise is continuous, equals the corner hash
		// at integer points and stays in [0,1).
		float ix = (float) Math.floor(px), iz = (float) Math.floor(pz);
		float fx = px - ix, fz = pz - iz;
		fx = fx * fx * (3.0f - 2.0f * fx);
		fz = fz * fz * (3.0f - 2.0f * fz);
		float a = hash(ix, iz), b = hash(ix + 1, iz);
		float c = hash(ix, iz + 1), d = hash(ix + 1, iz + 1);
		return mix(mix(a, b, fx), mix(c, d, fx), fz);
	}


	public static float altitude(float worldY) {
		// At y=62 the result is 0.85 and at y=192 it is 1.53. Because h is clamped to -0.15..1.6,
		// the output is limited to 0.748..1.938.
		float h = (worldY - 62.0f) / 130.0f;
		if (h < -0.15f) {
			h = -0.15f;
		} else if (h > 1.6f) {
			h = 1.6f;
		}
		return 0.85f + 0.68f * h;
	}


	public static float profile(float hAG) {
		// A log profile of height above ground: 0.72 at 0 and about 1.28 at 10 blocks (0.72 +
		// 0.3·ln 6.5).
		return 0.72f + 0.3f * (float) Math.log(1.0f + hAG * 0.55f);
	}

	public static float regional(float y) {
		float c = (y - 62.0f) / 190.0f;
		if (c < -0.1f) {
			c = -0.1f;
		} else if (c > 1.0f) {
			c = 1.0f;
		}
		// Ranges from 0.898 to 1.14 as y rises from about 43 to 252.
		return 0.92f + 0.22f * c;
	}

	public static float altitudeIRL(float worldY, int groundY, float dustiness) {
		// Integer.MIN_VALUE signals that no ground height is known, so the simple altitude curve
		// is used instead.
		if (groundY == Integer.MIN_VALUE) return altitude(worldY);
		float hAG = Math.max(worldY - groundY, 0.5f);
		float d = dustiness < 0.0f ? 0.0f : (dustiness > 1.0f ? 1.0f : dustiness);
		// Height is floored at 0.5 blocks. Dustiness, clamped to 0..1, stretches the effective
		// height by up to 2.2x.
		hAG = hAG * (1.0f + 1.2f * d);
		return profile(hAG) * regional(worldY);
	}


	public static float diurnal(float t) {
		// Reads the shared timeOfDay rather than t. It is a sine with a 24000 period: zero at 1500
		// and 13500, +1 at 7500 and -1 at 19500.
		return (float) Math.sin(6.2831 * (timeOfDay - 1500.0) / 24000.0);
	}

	public static float time(long worldDay, int worldTime) {
		// floorMod folds any day, including a negative one, into 0..7, so time repeats every 8
		// days and stays below 9600 seconds. For example, day 10 at 6000 gives (2·24000 + 6000) /
		// 20 = 2700.
		float dayWrapped = (float) Math.floorMod(worldDay, 8L);
		return (dayWrapped * 24000.0f + worldTime) / 20.0f;
	}


	/**
	 * Together these two give the unit vector of the base heading at time t.
	 */
	static float windBaseX(float t) { return (float) Math.cos(windBaseAngle(t)); }
	static float windBaseZ(float t) { return (float) Math.sin(windBaseAngle(t)); }

	public static volatile float EDDY = 0.3f;
	public static volatile float TURBULENCE = 0.6f;
	public static volatile float SWELL = 0.0f;
	public static volatile boolean CANOPY_AS_ONE = true;
	public static volatile boolean OVERRIDE_SHADER = false;

	public static float styleFlag() {
		return OVERRIDE_SHADER ? 1.0f : 0.0f;
	}

	static float eddyPotential(float px, float pz, float t) {
		// Three octaves weighted 1, 0.22 and 0.06, each scrolling with time at its own rate.
		return noise(px * 0.018f, pz * 0.018f + t * 0.030f)
				+ noise(px * 0.045f + t * 0.050f, pz * 0.045f + 11.0f) * 0.22f
				+ noise(px * 0.095f + 19.0f, pz * 0.095f - t * 0.090f) * 0.06f;
	}


	private static float windBaseAngle(float t) {
		// Time enters at 0.005 per second, so the heading crosses one noise cell in 200 s; the
		// angle spans 0..2π.
		return 6.2831f * noise(t * 0.005f, 7.3f);
	}

	public static float gust(float worldX, float worldZ, float t) {
		float a = windBaseAngle(t);
		return gustWithHeading(worldX, worldZ, t, (float) Math.cos(a), (float) Math.sin(a));
	}

	/**
	 * SWELL 0 spreads weight into the finer octaves, and 1 moves it into the coarsest. The four
	 * weights sum to 1.42 at both ends, and so at every blend between them.
	 */
	static float spectrumA0(float swell) { return mix(0.42f, 0.88f, swell); }
	static float spectrumA1(float swell) { return mix(0.55f, 0.44f, swell); }
	static float spectrumA2(float swell) { return mix(0.30f, 0.07f, swell); }
	static float spectrumA3(float swell) { return mix(0.15f, 0.03f, swell); }
	static float spectrumSum(float swell) {
		return spectrumA0(swell) + spectrumA1(swell) + spectrumA2(swell) + spectrumA3(swell);
	}

	static float gustWithHeading(float worldX, float worldZ, float t, float dx, float dz) {
		float perpX = -dz, perpZ = dx;
		float along = worldX * dx + worldZ * dz;
		float across = worldX * perpX + worldZ * perpZ;

		float a0 = spectrumA0(SWELL);
		float a1 = spectrumA1(SWELL);
		float a2 = spectrumA2(SWELL);
		float a3 = spectrumA3(SWELL);

		// GUST_LENGTH and GUST_WIDTH divide the spatial frequencies, with a floor of 0.05 that
		// caps the factor at 20; a dial of 2 makes gusts twice as long. GUST_RATE scales how fast
		// time moves the pattern.
		float gL = 1.0f / Math.max(WindDials.of(WindDials.Dial.GUST_LENGTH), 0.05f);
		float gW = 1.0f / Math.max(WindDials.of(WindDials.Dial.GUST_WIDTH), 0.05f);
		float gR = Math.max(WindDials.of(WindDials.Dial.GUST_RATE), 0.0f);

		// The along coordinate is offset by -t, so the gust pattern travels downwind.
		float o0 = noise(along * 0.006f * gL - t * 0.037f * gR,
				across * 0.004f * gW + t * 0.004f * gR + 13.0f);
		// casc runs from 0.55 to 1.45 with the coarse octave, so fine detail is strongest inside
		// big gusts.
		float casc = 0.55f + 0.9f * o0;

		float g = o0 * a0
				+ noise(along * 0.018f * gL - t * 0.110f * gR, across * 0.010f * gW + t * 0.010f * gR) * a1
				+ noise(along * 0.045f * gL - t * 0.270f * gR, across * 0.030f * gW + t * 0.050f * gR + 5.0f) * a2 * casc
				+ noise(along * 0.110f * gL - t * 0.660f * gR, across * 0.090f * gW + t * 0.150f * gR + 9.0f) * a3 * casc;

		float stable = -diurnal(t);
		// stable = -diurnal shifts the thresholds. At stable 1 the ramp runs 0.15..1.66, and at -1
		// it runs -0.05..1.54.
		return smoothstep(0.05f + 0.1f * stable, 1.6f + 0.06f * stable, g);
	}


	public static float veer(float worldY) {
		// Zero at or below y=64, rising toward 0.45 rad; at y=154 it is 0.45·(1-e⁻¹) ≈ 0.284.
		return 0.45f * (1.0f - (float) Math.exp(-Math.max(worldY - 64.0f, 0.0f) / 90.0f));
	}

	public static Wind sampleAtY(float worldX, float worldZ, float worldY, float t, float rain) {
		Wind w = sample(worldX, worldZ, t, rain);
		float a = veer(worldY);
		float c = (float) Math.cos(a), s = (float) Math.sin(a);
		// Rotates the velocity by the veer angle and leaves the gust unchanged.
		return new Wind(w.vx() * c - w.vz() * s, w.vx() * s + w.vz() * c, w.gust());
	}


	public static Wind sample(float worldX, float worldZ, float t, float rain) {
		// The floor speed rises from 0.14 when dry to 0.50 at full rain, and rain also raises the
		// weight of gusts from 0.50 to 1.40.
		float base = mix(0.14f, 0.50f, rain);

		float hAng = windBaseAngle(t);
		float bdx = (float) Math.cos(hAng), bdz = (float) Math.sin(hAng);
		float g = gustWithHeading(worldX, worldZ, t, bdx, bdz);

		float bAl = worldX * bdx + worldZ * bdz;
		float bAc = worldX * -bdz + worldZ * bdx;
		float breeze = noise(bAl * 0.0045f - t * 0.021f, bAc * 0.003f + t * 0.003f + 31.0f);
		// Smoothstep shaping pushes the breeze toward its extremes.
		breeze = breeze * breeze * (3.0f - 2.0f * breeze);
		float speed = base
				+ breeze * mix(0.30f, 0.16f, rain)
				+ g * mix(0.50f, 1.40f, rain);
		// The diurnal swing is ±27% when dry and ±8.1% at rain 1.
		speed *= 1.0f + 0.27f * diurnal(t) * (1.0f - 0.7f * rain);

		// Curl of the eddy potential (central differences): a swirling, divergence-free direction.
		float e = 2.5f;
		float dz = eddyPotential(worldX, worldZ + e, t) - eddyPotential(worldX, worldZ - e, t);
		float dx = eddyPotential(worldX + e, worldZ, t) - eddyPotential(worldX - e, worldZ, t);
		// The scale 10 / (2e) = 2. Swapping the gradient components rotates them by 90°, so the
		// flow follows the contours of the potential.
		float ex = dz * (10.0f / (2.0f * e));
		float ez = -dx * (10.0f / (2.0f * e));
		float el = (float) Math.sqrt(ex * ex + ez * ez);
		float edx, edz;
		// Falls back to the base heading when the gradient vanishes, to avoid dividing by zero.
		if (el > 0.0001f) {
			edx = ex / el;
			edz = ez / el;
		} else {
			edx = bdx;
			edz = bdz;
		}
		// With EDDY 0.3, the blend toward the eddy direction is 0.165 at g=0 and 0.345 at g=1.
		float eddyMix = clamp(EDDY * (0.55f + 0.6f * g), 0f, 1f);
		float tx = mix(bdx, edx, eddyMix);
		float tz = mix(bdz, edz, eddyMix);
		float tln = (float) Math.sqrt(tx * tx + tz * tz);
		// A blend of nearly opposite directions can shrink toward zero; below 1e-5 it is left
		// unnormalized, and the speed scales it.
		if (tln > 1e-5f) {
			tx /= tln;
			tz /= tln;
		}
		return new Wind(tx * speed, tz * speed, g);
	}

	public static Wind sample(float worldX, float worldZ, long worldDay, int worldTime, float rain) {
		// Converts the world day and tick time to seconds through time before sampling.
		return sample(worldX, worldZ, time(worldDay, worldTime), rain);
	}

	static float mix(float a, float b, float t) { return a + (b - a) * t; }
	static float clamp(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

	static float smoothstep(float e0, float e1, float x) {
		float t = (x - e0) / (e1 - e0);
		if (t < 0.0f) t = 0.0f;
		else if (t > 1.0f) t = 1.0f;
		// The Hermite curve 3t²-2t³ on t clamped to 0..1.
		return t * t * (3.0f - 2.0f * t);
	}
}
