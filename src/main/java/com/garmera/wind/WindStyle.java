package com.garmera.wind;

/**
 * Named blends of the two wind-shape sliders: each style sets {@link WindField#SWELL} and
 * {@link WindField#EDDY}. The style itself is not saved; {@link #current()} is the style nearest
 * to the sliders as they stand, so a restart or a slider move shows the closest one.
 */
public enum WindStyle {
	/** Even gusts on a mostly straight wind (the sliders' defaults). */
	STEADY(0.0F, 0.3F),
	/** Long rolling swells, little swirl. */
	ROLLING(0.75F, 0.2F),
	/** Short gusts that wander and swirl. */
	SWIRLING(0.15F, 0.8F);

	private final float swell;
	private final float eddy;

	WindStyle(float swell, float eddy) {
		this.swell = swell;
		this.eddy = eddy;
	}

	/** The style whose swell and eddy lie nearest the current slider values. */
	public static WindStyle current() {
		WindStyle best = STEADY;
		float bestD = Float.MAX_VALUE;
		for (WindStyle s : values()) {
			float ds = s.swell - WindField.SWELL, de = s.eddy - WindField.EDDY;
			float d = ds * ds + de * de;
			if (d < bestD) {
				bestD = d;
				best = s;
			}
		}
		return best;
	}

	/** The style after {@code style}, wrapping from the last to the first. */
	public static WindStyle next(WindStyle style) {
		WindStyle[] all = values();
		return all[(style.ordinal() + 1) % all.length];
	}

	/** Sets the sliders to this style. */
	public void apply() {
		WindField.SWELL = swell;
		WindField.EDDY = eddy;
	}
}
