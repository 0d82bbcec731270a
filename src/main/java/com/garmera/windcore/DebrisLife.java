package com.garmera.windcore;

/**
 * Debris particle lifetime scaling and fade-out, kept pure so the renderer and the tests share one formula.
 *
 * <p>Clock-independent and Minecraft-free. "Tick" here is the particle tick.
 */
public final class DebrisLife {

  private DebrisLife() {
  }

  /** The shortest duration multiplier. */
  public static final float MIN_DURATION = 0.25f;

  /** The default duration multiplier; leaves the rolled lifetime unchanged. */
  public static final float DEFAULT_DURATION = 1.0f;

  /** The longest duration multiplier. */
  public static final float MAX_DURATION = 4.0f;

  /** The longest fade-out, in ticks. */
  public static final int FADE_TICKS = 20;

  /**
   * The rolled lifetime scaled by {@code duration}. Rounded, never truncated, and never below one tick; a non-positive
   * duration counts as the default.
   */
  public static int lifetime(int rolled, float duration) {
    // A non-positive roll still lives one tick.
    if (rolled <= 0) {
      return 1;
    }
    // NaN also fails this test and falls back to the default.
    float d = duration > 0f ? duration : DEFAULT_DURATION;
    // Working in double and long keeps a large roll times 4 from overflowing int. Example: 10 at
    // 0.25 gives round(2.5) = 3, and 1 at 0.25 gives 0, which is raised to 1.
    long scaled = Math.round((double) rolled * d);
    if (scaled < 1L) {
      return 1;
    }
    return (int) Math.min(scaled, Integer.MAX_VALUE);
  }

  /**
   * Ticks over which a particle of this lifetime fades, ending at the tick it dies: a quarter of the lifetime, between one tick
   * and {@link #FADE_TICKS}.
   */
  public static int fadeTicks(int lifetime) {
    if (lifetime <= 1) {
      return 1;
    }
    // Examples: 40 gives 10, 100 gives 25 capped to 20, and 3 gives 0, raised to 1.
    int quarter = lifetime / 4;
    return Math.max(1, Math.min(FADE_TICKS, quarter));
  }

  /**
   * Opacity this tick. Fully opaque for most of the life, then fading out linearly over the final {@link #fadeTicks} window, and
   * zero once the lifetime is spent.
   */
  public static float alpha(int age, int lifetime) {
    int remaining = lifetime - age;
    if (remaining <= 0) {
      return 0f;
    }
    int tail = fadeTicks(lifetime);
    // With lifetime 40 the tail is 10. Age 30 leaves 10 and is opaque, age 35 leaves 5 and gives
    // 0.5, and age 40 gives 0.
    if (remaining >= tail) {
      return 1f;
    }
    return remaining / (float) tail;
  }
}
