package com.garmera.wind;

import com.garmera.wind.gl.GustWakeTexture;
import com.garmera.windcore.DebrisLife;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Shared shell for the wind debris particles.
 *
 * <ul><li>Wind: the gust target and its direction ({@link WindPush}) push the
 *         particle every tick, scaled by sky exposure.</li>
 *     <li>Lifetime: fade-out over the end of life ({@link DebrisLife}).</li>
 *     <li>Kinds declare size, spin, sway and drift via the {@link DebrisKind}
 *         recipe; this class is the machinery.</li>
 *     <li>Settling: on ground contact a piece may come to rest in one of the
 *         global rest slots and is lifted again by a strong enough gust.</li></ul>
 */
public abstract class PlunderDebrisParticle extends SingleQuadParticle {

    /** The kind recipe this particle obeys for life, size, spin and drift. */
    protected final DebrisKind kind;
    /** Per-particle random palette value (0..1). */
    protected final float paletteHash;
    /** Per-particle random shading lean (0..1). */
    protected final float shadeLean;

    private final float spinSpeed;
    private final float swayPhase;
    private final float swayAmp;
    private final float baseQuadSize;

    /** Whether the piece lies at rest on the ground. */
    private boolean resting;
    /** This particle currently holds one of the global rest slots. */
    private boolean holdsRestSlot;
    /** Ticks spent in the resting state, drives the sparse gust poll. */
    private int restTicks;
    /** Desynchronizes the resting gust polls across particles. */
    private final int restPhase;
    /** Gust poll cadence (ticks) while resting. */
    private static final int REST_POLL = 10;
    /** A resting piece rises again once exposed gust strength reaches this. */
    private static final double REST_LIFT_GUST = 0.3;
    /** Pieces farther than this from the camera never rest. */
    private static final double REST_RANGE = 40.0;

    protected PlunderDebrisParticle(ClientLevel world, double x, double y, double z,
            double vx, double vy, double vz, TextureAtlasSprite sprite, DebrisKind kind) {
        super(world, x, y, z, vx, vy, vz, sprite);
        this.kind = kind;
        this.setParticleSpeed(vx, vy, vz);
        this.gravity = 0f;
        this.friction = 1.0f;
        this.lifetime = DebrisLife.lifetime(kind.lifeBase() + this.random.nextInt(kind.lifeSpread()),
                WindParticles.DURATION);
        this.paletteHash = this.random.nextFloat();
        this.shadeLean = this.random.nextFloat();
        this.baseQuadSize = kind.size(this.random.nextFloat());
        this.quadSize = this.baseQuadSize;
        this.setSize(this.baseQuadSize, this.baseQuadSize);
        this.alpha = 1.0f;
        this.spinSpeed = (this.random.nextFloat() - 0.5f) * kind.spin();
        this.swayPhase = this.random.nextFloat() * 6.2832F;
        this.swayAmp = kind.sway(this.random.nextFloat());
        // The phase falls in [0, REST_POLL), which spreads resting gust polls across ticks.
        this.restPhase = this.random.nextInt(REST_POLL);
        // Random initial in-plane roll.
        this.roll = this.random.nextFloat() * 6.2832F;
        this.oRoll = this.roll;
    }

    protected abstract void applyLiveColor();

    @Override
    public SingleQuadParticle.Layer getLayer() {
        // Only fully opaque pieces use the opaque layer. Once the fade lowers alpha, the piece
        // moves to the translucent layer.
        return this.alpha >= 1.0f ? SingleQuadParticle.Layer.OPAQUE : SingleQuadParticle.Layer.TRANSLUCENT;
    }

    /**
     * Tumble pulse: the quad size oscillates between full size and
     * {@code 1 - tumbleDepth()} of it, reading as a 3D tumble on top of the
     * in-plane roll. A zero-depth kind always renders full size.
     */
    @Override
    public float getQuadSize(float tickProgress) {
        if (this.resting) {
            // A resting piece holds a fixed, half-tumbled size.
            return this.baseQuadSize * (1.0F - this.kind.tumbleDepth() * 0.5F);
        }
        float depth = this.kind.tumbleDepth();
        // With depth 0.4 the size swings between 0.6 and 1.0 of base. |sin| repeats every pi /
        // 0.6, about 5.2 ticks.
        float stretch = 1.0F - depth + depth * Math.abs((float) Math.sin((this.age + tickProgress) * 0.6F + this.swayPhase));
        return this.baseQuadSize * stretch;
    }

    @Override
    public void remove() {
        // The slot is released before removal, so a removed piece never keeps one of the global
        // rest slots.
        this.releaseRestSlot();
        super.remove();
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;

        // A resting piece only polls the gust sparsely.
        if (this.resting && this.tickResting()) return;

        // Post-increment: the old age is compared, so a piece lives through tick number lifetime
        // before it is removed.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        this.alpha = DebrisLife.alpha(this.age, this.lifetime);

        float rain = this.level.getRainLevel(1.0F);
        float t = WindClock.time();
        double[] tg = WindPush.target(this.x, this.y, this.z, t, rain, this.kind.drift());
        double strength = tg[2];
        // Shelter gate: the horizontal push scales with sky exposure.
        float exposure = WindPush.skyExposure(this.level, this.x, this.y, this.z);
        tg[0] *= exposure;
        tg[1] *= exposure;

        // Sideways wobble perpendicular to the push, keyed to age.
        double sway = Math.sin(this.age * 0.3 + this.swayPhase) * this.swayAmp;
        // The push rotated 90 degrees in the horizontal plane. A near-zero push is not normalised,
        // so the sway then adds almost nothing.
        double perpX = -tg[1];
        double perpZ = tg[0];
        double plen = Math.sqrt(perpX * perpX + perpZ * perpZ);
        if (plen > 1.0e-5) {
            perpX /= plen;
            perpZ /= plen;
        }

        // Ease the velocity toward the wind target.
        this.xd += (tg[0] + perpX * sway - this.xd) * this.kind.couple();
        this.zd += (tg[1] + perpZ * sway - this.zd) * this.kind.couple();
        // Vertical: settle toward kind.fall() with flutter, lofted by gust strength.
        double fall = this.kind.fall()
                + this.kind.flutter() * Math.sin(this.age * 0.2 + this.swayPhase)
                + strength * this.kind.loft();
        this.yd += (fall - this.yd) * 0.1;

        // Spin faster in stronger gusts.
        this.roll += this.spinSpeed * (0.6f + (float) strength * 2.0f);

        this.applyLiveColor();

        // The pre-move speeds are kept because a near-zero speed after move, following a speed
        // above 0.01 before it, is treated as blocked on that axis below.
        double preVX = this.xd;
        double preVZ = this.zd;

        this.move(this.xd, this.yd, this.zd);
        // Only pieces with some sky exposure leave a wake.
        if (exposure > 0.0F) GustWakeTexture.deposit(this.x, this.z, this.xd, this.zd);
        // Blocked along an axis: turn the lost speed into rise and a sideways slide.
        if (Math.abs(this.xd) < 1.0e-4 && Math.abs(preVX) > 0.01) {
            // For example, a blocked preVX of 0.2 adds 0.1 to yd and 0.06 to zd.
            this.yd += Math.abs(preVX) * 0.5;
            this.zd += preVX * 0.3;
        }
        if (Math.abs(this.zd) < 1.0e-4 && Math.abs(preVZ) > 0.01) {
            this.yd += Math.abs(preVZ) * 0.5;
            this.xd += preVZ * 0.3;
        }

        // On the ground: damp the glide, then rest or jump to the fade-out tail.
        if (this.onGround) {
            this.xd *= 0.4;
            this.zd *= 0.4;
            // A grounded piece that cannot rest jumps forward to the start of its fade tail. Age
            // never moves backward here.
            if (!this.tryRest() && this.age < this.lifetime - DebrisLife.fadeTicks(this.lifetime)) {
                this.age = this.lifetime - DebrisLife.fadeTicks(this.lifetime);
            }
        }
    }

    /** Comes to rest when settling is on, the piece is fully opaque, near the
     *  camera and a global rest slot is free. Returns whether it is now resting. */
    private boolean tryRest() {
        // A piece that already rests returns false, so it cannot claim a second slot.
        if (!WindParticles.SETTLE || this.resting) return false;
        if (this.alpha < 1.0F) return false;
        if (WindParticles.farFromCamera(this.x, this.y, this.z, REST_RANGE)) return false;
        // The slot is claimed last, so it is taken only once every other condition has passed.
        if (!WindParticles.claimRest()) return false;
        this.holdsRestSlot = true;
        this.resting = true;
        this.restTicks = 0;
        this.xd = 0;
        this.yd = 0;
        this.zd = 0;
        return true;
    }

    /** One resting tick. Returns true while it remains at rest (the normal advance
     *  is skipped and age does not move), false once it has woken up. */
    private boolean tickResting() {
        if (!WindParticles.SETTLE) {
            this.wake();
            return false;
        }
        this.restTicks++;
        // Polls happen when (restTicks + restPhase) is a multiple of 10. With phase 3, that is at
        // restTicks 7, 17, 27 and so on.
        if ((this.restTicks + this.restPhase) % REST_POLL != 0) return true;
        if (WindParticles.farFromCamera(this.x, this.y, this.z, REST_RANGE)) {
            this.wake();
            return false;
        }
        float rain = this.level.getRainLevel(1.0F);
        double[] tg = WindPush.target(this.x, this.y, this.z, WindClock.time(), rain, this.kind.drift());
        float exposure = WindPush.skyExposure(this.level, this.x, this.y, this.z);
        // The gust must reach 0.3 after exposure scaling. A fully sheltered piece never lifts
        // through this path.
        if (tg[2] * exposure < REST_LIFT_GUST) return true;

        // Gust reached it: lift into the airborne path.
        this.wake();
        this.xd = tg[0] * exposure;
        this.zd = tg[1] * exposure;
        // The 0.04 gives every lift some upward speed, even with zero loft.
        this.yd = 0.04 + tg[2] * this.kind.loft();
        return false;
    }

    /** Back to airborne: release the slot and cap the age at the start of the fade tail. */
    private void wake() {
        this.resting = false;
        this.releaseRestSlot();
        int tail = DebrisLife.fadeTicks(this.lifetime);
        // A piece already inside the fade tail is pulled back to the tail start, so the whole fade
        // plays after waking.
        if (this.age > this.lifetime - tail) this.age = this.lifetime - tail;
    }

    private void releaseRestSlot() {
        // The flag keeps claims and releases one-to-one when wake and remove both run.
        if (this.holdsRestSlot) {
            this.holdsRestSlot = false;
            WindParticles.releaseRest();
        }
    }

}
