package com.garmera.dust;

import com.garmera.wind.WindClock;
import com.garmera.wind.WindControl;
import com.garmera.wind.WindField;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side grain emitter. The tunables are plain static fields, also read by
 * PlunderDustParticle on every tick.
 */
public final class DustSpawner {
  private DustSpawner() {}

  // -------- tunables --------
  public static boolean ENABLED = true;
  public static int MAX_GRAINS = 400;
  public static float SPAWN_PER_TICK = 5.0f; // emission at FULL power (scaled down at threshold)
  public static float SPAWN_RADIUS = 24f; // blocks around the camera
  public static float DUST_MIN = 0.5f; // minimum surface dustiness that emits grains
  public static float WIND_MIN = 0.45f; // no dust below this
  public static float WIND_FULL = 1.3f; // full emission at/above this
  public static float LOFT_FRACTION = 0.6f; // share of grains that go to altitude
  public static float LOFT_HEIGHT = 16f; // max loft altitude above ground (blocks)
  public static float GRAVITY = 0.022f; // per-tick downward acceleration
  // lofted grains get only this fraction of gravity + a soft pull toward their altitude
  public static float LOFT_GRAVITY_SCALE = 0.15f;
  public static float LOFT_LIFT = 0.004f; // soft y-pull toward the loft target
  public static float DRAG = 0.98f; // per-tick velocity damping
  // spring rate of the grain velocity toward wind*WIND_SPEED_SCALE
  public static float WIND_COUPLING = 0.28f;
  // scale applied to the wind target velocity
  public static double WIND_SPEED_SCALE = 0.85;
  public static float HOP_POP = 0.10f; // initial upward pop - short hops (stronger wind hops higher)
  // grain quad size range (blocks)
  public static float SIZE_MIN = 0.025f, SIZE_MAX = 0.055f;
  public static int LIFETIME_MIN = 40, LIFETIME_MAX = 110; // lifetime range (ticks)
  public static float GROUND_DAMP = 0.3f; // horizontal damping for grains on the ground
  public static int SETTLE_TICKS = 6; // post-land life left to fade against the texel
  // Per-grain color wobble (±10% multiplicative per channel, fixed at spawn).
  public static float COLOR_JITTER = 0.10f;
  /** No spawns in shadow: the sky light at a grain's column must clear this (0-15). */
  public static int MIN_SKYLIGHT = 6;
  private static final Random RAND = new Random();
  /**
   * Caps live grains against MAX_GRAINS. Each grain adds one in its constructor and subtracts one
   * in remove().
   */
  private static final AtomicInteger LIVE = new AtomicInteger();
  /**
   * Fractional emission carried between ticks. At 5 per tick and power 0.3 it gains 1.5, so 1 and
   * then 2 grains spawn on alternate ticks.
   */
  private static float spawnCarry = 0f;

  /** +1 from the particle ctor, -1 from remove(). */
  static void onGrainAdded() {
    LIVE.incrementAndGet();
  }

  static void onGrainRemoved() {
    LIVE.decrementAndGet();
  }

  public static int liveGrains() {
    return LIVE.get();
  }

  /** One end-of-tick emission pass: probes a few random points around the camera. */
  public static void tick(Minecraft client, DustSurfaceStore store) {
    if (!ENABLED || store == null) return;
    ClientLevel world = client.level;
    if (world == null || client.player == null) return;
    if (client.player.isUnderWater()) return; // dust hangs in air, not in water
    // no emission while the wind clock is pinned
    if (WindClock.pinned()) return;

    // emission follows the wind: none below WIND_MIN, ramping to full at WIND_FULL
    // (sampled at the camera, gated per-probe below)
    Vec3 cam = client.player.getEyePosition();
    float rain = world.getRainLevel(1f);
    float t = WindClock.time();
    float windPower = windPower((float) cam.x, (float) cam.z, (float) cam.y, t, rain);
    // Reset so calm periods don't bank grains for a burst when the wind returns.
    if (windPower <= 0f) {
      spawnCarry = 0f;
      return;
    }
    int headroom = MAX_GRAINS - LIVE.get();
    // Returns before adding to the carry, so a full pool builds no backlog.
    if (headroom <= 0) return;
    spawnCarry += SPAWN_PER_TICK * windPower;
    int want = (int) spawnCarry;
    if (want <= 0) return;
    spawnCarry -= want;
    want = Math.min(want, headroom);

    BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
    int spawned = 0;
    // Bounds the work per tick. If most probes are rejected, fewer than want grains spawn and the
    // shortfall is not carried over.
    int probes = want * 4; // dustiness/wind/skylight checks reject many probes
    for (int i = 0; i < probes && spawned < want; i++) {
      double ang = RAND.nextDouble() * Math.PI * 2;
      double dist = RAND.nextDouble() * SPAWN_RADIUS;
      // floor before the cast makes negative coordinates round down rather than toward zero.
      int wx = (int) Math.floor(cam.x + Math.cos(ang) * dist);
      int wz = (int) Math.floor(cam.z + Math.sin(ang) * dist);
      // The shift and & 15 give the chunk and a 0..15 local column even for negatives: x = -1 is
      // chunk -1, column 15.
      int cx = wx >> 4, cz = wz >> 4;
      DustChunkSnapshot snap = store.snapshot(cx, cz);
      if (snap == null) continue;
      byte kind = snap.kindAt(wx & 15, wz & 15);
      if (DustChunkSnapshot.dustiness(kind) < DUST_MIN) continue;
      int groundY = snap.heightAt(wx & 15, wz & 15);
      if (kind == DustChunkSnapshot.KIND_NONE || groundY == DustChunkSnapshot.HEIGHT_NONE) continue;
      // The camera power is only an early-out. Each column is gated again at its own ground
      // height.
      float wpCol = windPower(wx + 0.5f, wz + 0.5f, groundY, t, rain);
      if (wpCol <= 0f) continue;
      // no spawns in shadow
      mp.set(wx, groundY + 1, wz);
      if (world.getBrightness(LightLayer.SKY, mp) < MIN_SKYLIGHT) continue;
      spawnGrain(client, world, wx, wz, groundY, kind, wpCol, t, rain);
      spawned++;
    }
  }

  /** Local wind power at a point, mapped through the WIND_MIN..WIND_FULL band to 0..1. */
  private static float windPower(float wx, float wz, float wy, float t, float rain) {
    WindField.Wind w = WindField.sample(wx, wz, t, rain);
    float g = Math.max(w.gust(), WindControl.gustFloor());
    float base = mix(0.14f, 0.5f, rain);
    float speed =
        (base + g * mix(0.5f, 1.4f, rain)) * WindControl.strength() * WindField.altitude(wy);
    // Linear map with the defaults: a speed of 0.875 gives (0.875 - 0.45) / 0.85 = 0.5. The 0.01
    // floor avoids dividing by zero if WIND_FULL <= WIND_MIN.
    float p = (speed - WIND_MIN) / Math.max(0.01f, WIND_FULL - WIND_MIN);
    return p < 0 ? 0 : (p > 1 ? 1 : p);
  }

  private static void spawnGrain(
      Minecraft client,
      ClientLevel world,
      int wx,
      int wz,
      int groundY,
      byte kind,
      float windPower,
      float t,
      float rain) {
    double sx = wx + RAND.nextDouble();
    double sz = wz + RAND.nextDouble();
    // grains start just above the column's ground
    double sy = groundY + 1.05;
    // initial modest wind velocity + small upward pop
    WindField.Wind w = WindField.sample((float) sx, (float) sz, t, rain);
    // attenuated head start (the spring converges to wind*WIND_SPEED_SCALE from ~30%)
    double vx = w.vx() * 0.30, vz = w.vz() * 0.30;
    // With the defaults vy ranges from 0.03 to 0.10, since the wind factor is 0.5..1 and the
    // random factor 0.6..1.
    double vy = HOP_POP * (0.5 + 0.5 * windPower) * (0.6 + 0.4 * RAND.nextDouble());
    Particle p = client.particleEngine.createParticle(DustParticles.SAND_GRAIN, sx, sy, sz, vx, vy, vz);
    // A null or non-grain result gets no tint and no loft.
    if (p instanceof PlunderDustParticle grain) {
      // per-grain wobble around the kind's palette sample - wobbled channels can
      // exceed 255, hence the clamps
      int argb = DustPalette.sample(kind, RAND);
      // j lies in [0.9, 1.1). The palette colour's alpha byte is ignored.
      float j = 1f + (RAND.nextFloat() * 2f - 1f) * COLOR_JITTER;
      grain.tint(
          clamp01(((argb >> 16) & 0xFF) / 255f * j),
          clamp01(((argb >> 8) & 0xFF) / 255f * j),
          clamp01((argb & 0xFF) / 255f * j));
      // loft chance and band are power-weighted: at light wind few grains rise;
      // strong wind fills the whole band
      float wp2 = windPower * windPower;
      if (RAND.nextFloat() < LOFT_FRACTION * wp2) {
        // At power 0.5, wp2 is 0.25, which gives a 15% loft chance and a 4.75-block band above
        // groundY + 1.
        double band = 1.0 + (LOFT_HEIGHT - 1.0) * wp2;
        grain.loft(groundY + 1.0 + RAND.nextDouble() * band);
      }
    }
  }

  private static float mix(float a, float b, float x) {
    return a + (b - a) * x;
  }

  private static float clamp01(float v) {
    return v < 0f ? 0f : (v > 1f ? 1f : v);
  }
}
