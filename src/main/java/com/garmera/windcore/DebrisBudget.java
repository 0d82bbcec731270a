package com.garmera.windcore;

/**
 * Scales the blown-debris spawn attempts by the raw wind signal and a player-chosen rate.
 *
 * <p>Pure, clock-free, Minecraft-free: it computes how many attempts to roll and leaves the random draws to the caller.
 */
public final class DebrisBudget {

  private DebrisBudget() {
  }

  /** Off: no attempts are made. */
  public static final float MIN_RATE = 0.0f;

  /** The default rate. */
  public static final float DEFAULT_RATE = 1.0f;

  /** The highest rate. */
  public static final float MAX_RATE = 3.0f;

  /**
   * Spawn attempts to make this tick, with no ceiling on the raw signal.
   *
   * @param raw the wind signal; non-positive yields no attempts.
   * @param rate the multiplier; non-positive yields no attempts.
   */
  public static int attempts(float raw, float rate) {
    // A Float.MAX_VALUE ceiling never holds the signal down.
    return attempts(raw, Float.MAX_VALUE, rate);
  }

  /**
   * As {@link #attempts(float, float)}, but with the raw signal held down to {@code ceiling}.
   */
  public static int attempts(float raw, float ceiling, float rate) {
    // NaN fails both comparisons and gives no attempts.
    if (raw > 0 && rate > 0) {
      // Example: raw 0.4 at rate 1 rounds to 0 attempts, and 2.6 rounds to 3. Math.round saturates
      // at Integer.MAX_VALUE.
      float held = raw > ceiling ? ceiling : raw;
      // Rounded, so the result is a count of attempts.
      return Math.round(held * rate);
    }
    return 0;
  }
}
