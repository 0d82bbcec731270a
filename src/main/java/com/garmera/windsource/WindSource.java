package com.garmera.windsource;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Supplies the wind field at a point. A source returns {@link WindSample#UNKNOWN} where it has no opinion.
 */
public interface WindSource {
    String VERSION = "1.0";

    /** Stable identifier. */
    String id();

    /** Wind at world position (x,y,z), or {@link WindSample#UNKNOWN} if this source has no opinion there. */
    WindSample sample(Level level, double x, double y, double z);

    /** Wind at a block's centre, or {@link WindSample#UNKNOWN} for a null position. */
    default WindSample sample(Level level, BlockPos pos) {
        // Only pos is tested for null; level is passed through as given.
        return pos == null ? WindSample.UNKNOWN : sample(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * A wind heading derived from a sample: {@code yaw} is the Minecraft-style yaw in degrees of the horizontal flow
     * direction, wrapped into (-180, 180], and {@code magnitude} is the horizontal speed. {@link #UNKNOWN} when the
     * sample is null or unknown.
     */
    record Heading(float yaw, double magnitude, boolean known) {
        public static final Heading UNKNOWN = new Heading(0f, 0.0, false);

        public static Heading of(WindSample wind) {
            if (wind == null || !wind.known()) {
                return UNKNOWN;
            }
            // Yaw of the horizontal flow vector: 0 = +z, 90 = -x.
            float yaw = (float) Math.toDegrees(Math.atan2(-wind.vx(), wind.vz()));
            // atan2 can give exactly -180, for example when vx is 0 and vz is negative. That value
            // is moved to 180 so yaw stays in (-180, 180].
            if (yaw <= -180f) {
                yaw += 360f;
            }
            // magnitude ignores vy, matching the horizontal yaw.
            return new Heading(yaw, wind.horizontalSpeed(), true);
        }
    }

    /**
     * An unknown or null sample yields Heading.UNKNOWN.
     */
    default Heading heading(Level level, double x, double y, double z) {
        return Heading.of(sample(level, x, y, z));
    }
}
