package com.garmera.dust;

import com.garmera.wind.WindClock;
import com.garmera.wind.WindPush;
import com.garmera.windcore.DebrisLife;

import net.fabricmc.fabric.api.client.particle.v1.FabricSpriteSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

/**
 * The wind-ridden grain: a tiny quad whose velocity springs toward the shared wind field, with
 * gravity and drag, and which fades out shortly after landing. Lofted grains get reduced gravity
 * plus a soft pull toward an assigned altitude above ground.
 */
public final class PlunderDustParticle extends SingleQuadParticle {

  /** Lofted grains hold an assigned altitude instead of falling at full gravity. */
  private boolean lofted = false;

  private double loftTargetY = 0.0;

  /** Whether this grain is currently counted in DustSpawner's live total. */
  private boolean counted = false;

  /**
   * The grain counts itself in DustSpawner's live total here, and remove() undoes that once.
   */
  PlunderDustParticle(
      ClientLevel world,
      double x,
      double y,
      double z,
      double vx,
      double vy,
      double vz,
      TextureAtlasSprite sprite) {
    super(world, x, y, z, vx, vy, vz, sprite);
    this.setParticleSpeed(vx, vy, vz);
    // gravity zero and friction 1 - all physics is applied in tick()
    this.gravity = 0.0f;
    this.friction = 1.0f;
    // With the defaults the lifetime is 40..110 ticks inclusive. Math.max keeps nextInt's bound
    // positive if LIFETIME_MAX < LIFETIME_MIN.
    this.lifetime = DustSpawner.LIFETIME_MIN + this.random.nextInt(Math.max(1, DustSpawner.LIFETIME_MAX - DustSpawner.LIFETIME_MIN + 1));
    // grain base size
    float s = DustSpawner.SIZE_MIN + this.random.nextFloat() * Math.max(0f, DustSpawner.SIZE_MAX - DustSpawner.SIZE_MIN);
    // If SIZE_MAX < SIZE_MIN, every grain gets exactly SIZE_MIN.
    this.quadSize = s;
    this.setSize(s, s);
    // fallback colour until tint() applies
    this.rCol = 0.85f;
    this.gCol = 0.78f;
    this.bCol = 0.55f;
    this.alpha = 1.0f;
    this.counted = true;
    DustSpawner.onGrainAdded();
  }

  /** Per-grain colour (0..1 per channel, fixed at spawn). */
  public void tint(float r, float g, float b) {
    this.setColor(r, g, b);
  }

  /** Spawn this grain as an altitude carrier (see DustSpawner loft band). */
  public void loft(double targetY) {
    this.lofted = true;
    this.loftTargetY = targetY;
  }

  public SingleQuadParticle.Layer getLayer() {
    // Only fully opaque grains use the opaque layer; any fade below 1 moves them to translucent.
    return this.alpha >= 1.0f
        ? SingleQuadParticle.Layer.OPAQUE
        : SingleQuadParticle.Layer.TRANSLUCENT;
  }

  @Override
  public void remove() {
    // The flag stops a second remove() from decrementing the live count twice.
    if (this.counted) {
      this.counted = false;
      DustSpawner.onGrainRemoved();
    }
    super.remove();
  }

  @Override
  public void tick() {
    // horizontal velocity springs toward the wind target; gravity and drag act on all axes
    this.xo = this.x;
    this.yo = this.y;
    this.zo = this.z;
    // Post-increment: the grain is removed on the tick where age reaches lifetime.
    if (this.age++ >= this.lifetime) {
      this.remove();
      return;
    }
    this.alpha = DebrisLife.alpha(this.age, this.lifetime);
    float rain = this.level.getRainLevel(1f);
    float t = WindClock.time();
    double[] tg = WindPush.target(this.x, this.y, this.z, t, rain, DustSpawner.WIND_SPEED_SCALE);
    // Each tick closes 28% of the gap to the wind target before drag applies.
    this.xd += (tg[0] - this.xd) * DustSpawner.WIND_COUPLING;
    this.zd += (tg[1] - this.zd) * DustSpawner.WIND_COUPLING;
    if (this.lofted) {
      // reduced gravity (0.15g) with a soft pull toward the assigned altitude
      this.yd -= DustSpawner.GRAVITY * DustSpawner.LOFT_GRAVITY_SCALE;
      // The pull grows with distance: 10 blocks below the target adds 0.04 per tick.
      this.yd += (this.loftTargetY - this.y) * DustSpawner.LOFT_LIFT; // soft loft pull
    } else {
      this.yd -= DustSpawner.GRAVITY;
    }
    this.xd *= DustSpawner.DRAG;
    this.yd *= DustSpawner.DRAG;
    this.zd *= DustSpawner.DRAG;
    this.move(this.xd, this.yd, this.zd);
    // Lofted grains skip ground damping and the settle clamp. For other grains the clamp only
    // moves age forward, so at most SETTLE_TICKS ticks remain after landing.
    if (this.onGround && !this.lofted) {
      this.xd *= DustSpawner.GROUND_DAMP;
      this.zd *= DustSpawner.GROUND_DAMP;
      // little life left once it settles: it fades against the matching ground texel
      if (this.age < this.lifetime - DustSpawner.SETTLE_TICKS) this.age = this.lifetime - DustSpawner.SETTLE_TICKS;
    }
  }

  /** The sprite set gives a random grain sprite. */
  public static final class Factory implements ParticleProvider<SimpleParticleType> {
    private final FabricSpriteSet sprites;

    public Factory(FabricSpriteSet sprites) {
      this.sprites = sprites;
    }

    @Override
    public Particle createParticle(
        SimpleParticleType type, ClientLevel world, double x, double y, double z, double vx, double vy, double vz, RandomSource random) {
      return new PlunderDustParticle(world, x, y, z, vx, vy, vz, this.sprites.get(random));
    }
  }
}
