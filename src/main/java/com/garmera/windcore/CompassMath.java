package com.garmera.windcore;

/**
 * Pure bearing and compass-direction math for the wind HUD.
 *
 * <p>Convention: +x is east, {@code -z} is north, angles measured clockwise from north, so a vector pointing toward +x reads
 * compass 90 (east).
 *
 * <p>All methods are side-effect free and Minecraft-free.
 */
public final class CompassMath {

  private CompassMath() {
  }

  private static final String[] CARDINALS = {"N", "E", "S", "W"};

  /** The compass bearing (degrees clockwise from north, [0, 360)) toward which a velocity vector points. */
  public static double compassDegrees(double vx, double vz) {
    // Without this guard a still wind would read 180 (south), because atan2(0.0, -0.0) is pi.
    if (vx == 0 && vz == 0) {
      return 0.0;
    }
    // The swapped, negated atan2 arguments measure clockwise from north. (1,0) gives 90, (0,-1)
    // gives 0 and (0,1) gives 180.
    return wrap360(Math.toDegrees(Math.atan2(vx, -vz)));
  }

  /** The way a player horizontally faces, as a compass bearing: south when yaw is 0, west at 90 ({@code yaw + 180}). */
  public static double facingBearing(double yawDegrees) {
    // Yaw 0 faces south, so 180 is added: yaw 90 gives 270 (west).
    return wrap360(yawDegrees + 180.0);
  }

  /**
   * Where the wind points, relative to where the player faces, in (-180, 180]. Positive values are clockwise.
   */
  public static double relativeBearing(double windCompassDegrees, double playerYawDegrees) {
    return wrapSigned(windCompassDegrees - facingBearing(playerYawDegrees));
  }

  /** Overload taking the raw wind vector; the bearing the vector points toward is compared with the facing. */
  public static double relativeBearing(double vx, double vz, double playerYawDegrees) {
    return relativeBearing(compassDegrees(vx, vz), playerYawDegrees);
  }

  /**
   * The cardinal letter a compass reading falls in, each covering 90 degrees centred on its direction.
   */
  public static String cardinal(double compassDegrees) {
    double b = wrap360(compassDegrees);
    // The +45 offset centres each letter on its direction. 44.9 gives N, 45 gives E, and 359 gives
    // floor(404/90) % 4 = 0, which is N.
    int index = (int) Math.floor((b + 45.0) / 90.0) % 4;
    return CARDINALS[index];
  }

  public static double wrap360(double degrees) {
    // Java's % keeps the dividend's sign, so -90 % 360 is -90 and is shifted to 270.
    double d = degrees % 360.0;
    return d < 0 ? d + 360.0 : d;
  }

  public static double wrapSigned(double degrees) {
    double d = wrap360(degrees);
    // 180 stays 180 and -180 wraps to 180, so the range is (-180, 180].
    return d > 180.0 ? d - 360.0 : d;
  }
}
