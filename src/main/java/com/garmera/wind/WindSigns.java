package com.garmera.wind;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/**
 * Hanging-sign swing: the air at the sign ({@link WindBanners#air}) leans the board out of its
 * plane by the wind's push on its face, and the board rocks on its hinge as a pendulum on top,
 * both scaled by the sign dial ({@link WindDials.Dial#SIGN}).
 */
public final class WindSigns {

    // Largest lean the wind gives the board, in radians.
    private static final float LEAN_CAP = 0.35f;
    // Rocking amplitude at full drive, in radians.
    private static final float ROCK = 0.06f;
    // Rocking frequency in cycles per second, about that of a one-block pendulum.
    private static final float ROCK_HZ = 0.55f;

    private WindSigns() {}

    /**
     * Swing in radians of the hanging sign at {@code pos} whose face points along {@code yawDeg}
     * (as {@link WindBanners#faceX}). Positive swings the bottom of the board toward the face
     * direction; 0 in calm air or with the dial at 0.
     */
    public static float angleAt(ClientLevel level, BlockPos pos, float yawDeg) {
        float amp = WindDials.of(WindDials.Dial.SIGN);
        if (amp <= 0f) return 0f;
        WindBanners.Air a = WindBanners.air(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        // Cosine between the wind and the face: air along the face pushes the board back edge-on.
        float along = a.dirX * WindBanners.faceX(yawDeg) + a.dirZ * WindBanners.faceZ(yawDeg);
        // Saturating push: 0.5 at drive 1, approaching 1.
        float push = a.drive / (1f + a.drive);
        // The per-sign seed keeps a row of signs from rocking in step.
        float jitter = WindBanners.jitter(pos.getX(), pos.getY(), pos.getZ());
        float rock = (float) Math.sin((WindClock.time() * ROCK_HZ + jitter) * 2.0 * Math.PI);
        return amp * push * (LEAN_CAP * along + ROCK * rock);
    }
}
