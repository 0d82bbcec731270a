package com.garmera.wind;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garmera.TestHost;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** Banner and hanging-sign angles. */
class WindSwingTest {
    private static final float REST = -0.0079f;

    @Test
    void bannerHangsAtRestInCalmAndLeansHarderInStrongerWind() {
        WindBanners.Air a = new WindBanners.Air();
        assertEquals(REST, WindBanners.flagAngle(a, 0f, 1f, true, 0.3f));
        // Wind straight into the face fills the cloth: no flutter, a lean that grows with the drive.
        a.dirZ = 1f;
        a.drive = 1f;
        float soft = WindBanners.flagAngle(a, 0f, 1f, false, 0.3f);
        a.drive = 4f;
        float hard = WindBanners.flagAngle(a, 0f, 1f, false, 0.3f);
        assertTrue(soft < REST && hard < soft, soft + " / " + hard);
        // Wind on the back only flutters, never above the rest angle.
        a.dirZ = -1f;
        assertTrue(WindBanners.flagAngle(a, 0f, 1f, false, 0.3f) <= REST);
    }

    @Test
    void hangingSignSwingsWithTheWindOnItsFaceAndFollowsTheSignDial() {
        ClientLevel level = TestHost.boot().level;
        BlockPos pos = new BlockPos(0, 64, 0);
        WindBanners.Air a = WindBanners.air(level, 0.5, 64.5, 0.5);
        // The yaw whose face points downwind.
        float downwind = (float) Math.toDegrees(Math.atan2(-a.dirX, a.dirZ));
        float with = WindSigns.angleAt(level, pos, downwind);
        assertTrue(with > 0f && with < 0.45f, "swing " + with);
        assertTrue(WindSigns.angleAt(level, pos, downwind + 180f) < 0f);
        float dial = WindDials.of(WindDials.Dial.SIGN);
        WindDials.set(WindDials.Dial.SIGN, 0f);
        try {
            assertEquals(0f, WindSigns.angleAt(level, pos, downwind));
        } finally {
            WindDials.set(WindDials.Dial.SIGN, dial);
        }
    }
}
