package com.garmera.windcore;

/**
 * Beaufort-style discrete force scale mapped onto this mod's continuous wind speed.
 *
 * <pre>
 * field units  force  label
 * 0.00-0.09      0    calm
 * 0.10-0.24      1    light air
 * 0.25-0.44      2    light breeze
 * 0.45-0.69      3    gentle breeze
 * 0.70-0.99      4    moderate breeze
 * 1.00-1.39      5    fresh breeze
 * 1.40-1.84      6    strong breeze
 * 1.85-2.34      7    near gale
 * 2.35-2.89      8    gale
 * 2.90-3.49      9    severe gale
 * 3.50-4.19     10    storm
 * 4.20-4.99     11    violent storm
 * 5.00+         12    hurricane
 * </pre>
 *
 * <p>Pure and side-effect free.
 */
public final class Beaufort {

  private Beaufort() {
  }

  /** The highest force. */
  public static final int MAX_FORCE = 12;

  /** Entry point into each force, indexed by force. */
  private static final double[] THRESHOLDS = {0.00, 0.10, 0.25, 0.45, 0.70, 1.00, 1.40, 1.85, 2.35, 2.90, 3.50, 4.20, 5.00};

  private static final String[] NAMES = {
      "calm", "light air", "light breeze", "gentle breeze", "moderate breeze", "fresh breeze",
      "strong breeze", "near gale", "gale", "severe gale", "storm", "violent storm", "hurricane"
  };

  /** The integer force for a modifier speed, 0..12. NaN and non-positive read as calm. */
  public static int force(double modSpeed) {
    // +Infinity passes this check and reads as force 12.
    if (Double.isNaN(modSpeed) || modSpeed <= 0) {
      return 0;
    }
    // Scanning from the top means the first threshold met is the highest one. THRESHOLDS must stay
    // ascending. Speeds in (0, 0.10) fall out of the loop as calm.
    for (int f = MAX_FORCE; f >= 1; f--) {
      if (modSpeed >= THRESHOLDS[f]) {
        return f;
      }
    }
    return 0;
  }

  /** The plain-English label for a force. Clamped, never throws. */
  public static String name(int force) {
    // Out-of-range forces are clamped, e.g. -3 gives "calm" and 20 gives "hurricane".
    int f = force < 0 ? 0 : force > MAX_FORCE ? MAX_FORCE : force;
    return NAMES[f];
  }

  /** The force label for a modifier speed (convenience for the HUD line). */
  public static String nameForSpeed(double modSpeed) {
    return name(force(modSpeed));
  }

  /**
   * How far this speed has progressed across its force band, 0 (just arrived) to 1 (about to reach the next), clamped.
   * The top force uses a band ending at 1.25 times its threshold.
   */
  public static double fractionThroughForce(double modSpeed) {
    int f = force(modSpeed);
    double lo = THRESHOLDS[f];
    // The top band runs 5.00..6.25. A speed of 5.5 gives 0.4.
    double hi = f < MAX_FORCE ? THRESHOLDS[f + 1] : THRESHOLDS[MAX_FORCE] * 1.25;
    // Guards against dividing by zero if two adjacent thresholds are ever equal.
    if (hi <= lo) {
      return 1.0;
    }
    double frac = (modSpeed - lo) / (hi - lo);
    return frac < 0 ? 0 : frac > 1 ? 1 : frac;
  }

  /**
   * The scale position in [0,1]: the continuous force number (integer force plus {@link #fractionThroughForce}) mapped to 0..1
   * over forces 0..12. Force 12 and above read as 1.
   */
  public static double normalized(double modSpeed) {
    int f = force(modSpeed);
    // Speeds at or above 5.00 all read 1, so the top band's fraction is never used here.
    if (f >= MAX_FORCE) {
      return 1.0;
    }
    // Example: 1.2 is force 5, fraction (1.2-1.0)/0.4 = 0.5, giving 5.5/12 ≈ 0.458.
    return (f + fractionThroughForce(modSpeed)) / MAX_FORCE;
  }
}
