/*
 * Pure-function tests that need no host. They cover the Beaufort force bands and scaling, compass
 * bearings and cardinal names, and the server config text parser with its clamping, warnings and
 * render round-trip. They also cover feature masks, where a server set overrides the local
 * settings.
 */
package com.garmera.windcore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** The pure wind rules: the force scale, the compass, the server file and who decides the features. */
class WindcoreRulesTest {

    @Test
    void beaufortBandsAndScale() {
        // NaN and very small speeds give force 0, 1.0 gives force 5 and 9.0 gives 12; a name is
        // still returned for 20, beyond the top band.
        assertEquals(0, Beaufort.force(Double.NaN));
        assertEquals(0, Beaufort.force(0.09));
        assertEquals(5, Beaufort.force(1.0));
        assertEquals(12, Beaufort.force(9.0));
        assertEquals("hurricane", Beaufort.name(20));
        // Speed 1.2 lands at 5.5 on the scale, and normalized divides that by 12.
        assertEquals(5.5 / 12, Beaufort.normalized(1.2), 1e-9);
        assertEquals(0.4, Beaufort.fractionThroughForce(5.5), 1e-9);
    }

    @Test
    void compassBearingsFacingAndCardinals() {
        assertEquals(90, CompassMath.compassDegrees(1, 0), 1e-9);
        // A zero vector gives bearing 0 rather than NaN.
        assertEquals(0, CompassMath.compassDegrees(0, 0), 1e-9);
        // Wind toward the east seen by a player facing south (yaw 0): 90 degrees to the left.
        assertEquals(-90, CompassMath.relativeBearing(90, 0), 1e-9);
        // wrapSigned returns 180 for -180, so its range includes +180 and excludes -180.
        assertEquals(180, CompassMath.wrapSigned(-180), 1e-9);
        // Exactly 45 already counts as E, and -1 wraps round to N.
        assertEquals("E", CompassMath.cardinal(45));
        assertEquals("N", CompassMath.cardinal(-1));
    }

    @Test
    void serverConfigParsesWarnsAndRendersBack() {
        ServerConfig.Parsed p = ServerConfig.parse("""
                server_enabled off   # a comment
                projectile_drift_cap -2
                player_push on 9
                mob_push on soft
                snow_drift on
                """);
        assertFalse(p.serverEnabled());
        // The negative cap is replaced by 1.5, push strength 9 is limited to 4, and "soft" gives
        // 0.6.
        assertEquals(1.5, p.projectileDriftCap());
        assertEquals(4f, p.features().strength(GameplayFeature.PLAYER_PUSH));
        assertTrue(p.features().enabled(GameplayFeature.MOB_PUSH));
        assertEquals(0.6f, p.features().strength(GameplayFeature.MOB_PUSH));
        assertEquals(3, p.warnings().size());
        assertTrue(p.warnings().get(2).startsWith("line 5: unknown setting 'snow_drift'"));
        // Rendering and parsing again yields equal features.
        assertEquals(p.features(), ServerConfig.parse(ServerConfig.render(p)).features());
        // Null text parses without warnings.
        assertFalse(ServerConfig.parse(null).hasWarnings());
    }

    @Test
    void featureMasksAndServerAuthority() {
        FeatureSet local = FeatureSet.allOff().with(GameplayFeature.PROJECTILE_DRIFT, true);
        FeatureSet server = FeatureSet.fromMask(GameplayFeature.PLAYER_PUSH.bit() | 1 << 31);
        // Bit 31 matches no feature and is dropped, leaving only PLAYER_PUSH's bit, 8.
        assertEquals(8, server.mask());
        // Push is off in the local set, so its effective strength is 0.
        assertEquals(0f, local.effectiveStrength(GameplayFeature.PLAYER_PUSH));
        FeatureResolution.Result r = FeatureResolution.resolve(local, server);
        // The server set replaces the local one whole, and every feature the two disagree on is
        // reported as overridden: drift on locally, push on from the server.
        assertEquals(server, r.effective());
        assertEquals(Set.of(GameplayFeature.PROJECTILE_DRIFT, GameplayFeature.PLAYER_PUSH), r.overridden());
        assertEquals("wind gameplay: SERVER (overriding your settings for projectile_drift, player_push)",
                FeatureResolution.describe(r));
        assertEquals("wind gameplay: LOCAL (your settings are in force)",
                FeatureResolution.describe(FeatureResolution.resolve(local, null)));
    }
}
