package com.garmera.wind;

/**
 * Wind-blown debris particle kinds. Each kind carries its own size range, lifetime,
 * wind coupling, drift, fall, flutter, sway range, spin, loft and tumble depth.
 */
public enum DebrisKind {
	/**
	 * Arguments follow constructor order: size min/max, life base/spread, couple, drift, fall,
	 * flutter, sway min/max, spin, loft, tumble depth. Fall is negative for every kind.
	 */
	BLADE(0.050f, 0.075f, 90, 90, 0.24f, 0.55, -0.020, 0.016, 0.018f, 0.044f, 0.35f, 0.02, 0.50f),
	SEED(0.060f, 0.085f, 60, 50, 0.18f, 0.45, -0.034, 0.010, 0.008f, 0.020f, 0.20f, 0.012, 0.30f),
	CLIPPING(0.035f, 0.055f, 110, 110, 0.30f, 0.65, -0.012, 0.022, 0.030f, 0.060f, 0.50f, 0.03, 0.55f),
	CHAFF(0.040f, 0.065f, 120, 120, 0.32f, 0.70, -0.010, 0.024, 0.034f, 0.066f, 0.55f, 0.034, 0.60f),
	GRAIN(0.045f, 0.060f, 40, 30, 0.14f, 0.35, -0.052, 0.006, 0.004f, 0.012f, 0.14f, 0.008, 0.15f),
	STRAW(0.060f, 0.095f, 80, 80, 0.22f, 0.50, -0.026, 0.014, 0.014f, 0.034f, 0.42f, 0.016, 0.50f);

	/**
	 * Feeds size(). For BLADE, a roll of 0.5 gives 0.050 + 0.5 * 0.025 = 0.0625.
	 */
	private final float sizeMin;
	private final float sizeMax;
	private final int lifeBase;
	/**
	 * Read through lifeSpread(), which raises it to at least 1.
	 */
	private final int lifeSpread;
	private final float couple;
	private final double drift;
	private final double fall;
	private final double flutter;
	/**
	 * Feeds sway(). For SEED, a roll of 0.5 gives 0.008 + 0.5 * 0.012 = 0.014.
	 */
	private final float swayMin;
	private final float swayMax;
	private final float spin;
	private final double loft;
	private final float tumbleDepth;

	DebrisKind(float sizeMin, float sizeMax, int lifeBase, int lifeSpread,
	           float couple, double drift, double fall, double flutter,
	           float swayMin, float swayMax, float spin, double loft, float tumbleDepth) {
		this.sizeMin = sizeMin;
		this.sizeMax = sizeMax;
		this.lifeBase = lifeBase;
		this.lifeSpread = lifeSpread;
		this.couple = couple;
		this.drift = drift;
		this.fall = fall;
		this.flutter = flutter;
		this.swayMin = swayMin;
		this.swayMax = swayMax;
		this.spin = spin;
		this.loft = loft;
		this.tumbleDepth = tumbleDepth;
	}

	/** Size interpolated between the kind's minimum and maximum from a roll in [0,1). */
	public float size(float roll01) { return sizeMin + roll01 * (sizeMax - sizeMin); }

	public int lifeBase() { return lifeBase; }

	/** Lifetime spread, at least 1. */
	public int lifeSpread() { return Math.max(1, lifeSpread); }

	public float couple() { return couple; }

	public double drift() { return drift; }

	public double fall() { return fall; }
	public double flutter() { return flutter; }

	/** Sway interpolated between the kind's minimum and maximum from a roll in [0,1). */
	public float sway(float roll01) { return swayMin + roll01 * (swayMax - swayMin); }

	public float spin() { return spin; }

	public double loft() { return loft; }

	public float tumbleDepth() { return tumbleDepth; }
}
