/*
 * Mixin accessor interface over Particle's fields: the wind mixins cast a particle to it to read
 * and write position, velocity, age and ground contact, each method mapping to the field named in
 * its @Accessor.
 */
package com.garmera.wind.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors into the particle fields used by the wind mixins.
 */
@Mixin(Particle.class)
public interface ParticleAccessor {
    @Accessor("x")
    double plunderwind$getX();

    @Accessor("y")
    double plunderwind$getY();

    @Accessor("z")
    double plunderwind$getZ();

    @Accessor("x")
    void plunderwind$setX(double x);

    @Accessor("y")
    void plunderwind$setY(double y);

    @Accessor("z")
    void plunderwind$setZ(double z);

    /**
     * xo/yo/zo hold the previous-tick position that rendering interpolates from; only setters are
     * exposed for them.
     */
    @Accessor("xo")
    void plunderwind$setPrevX(double xo);

    @Accessor("yo")
    void plunderwind$setPrevY(double yo);

    @Accessor("zo")
    void plunderwind$setPrevZ(double zo);

    @Accessor("xd")
    double plunderwind$getVelocityX();

    @Accessor("xd")
    void plunderwind$setVelocityX(double xd);

    @Accessor("yd")
    double plunderwind$getVelocityY();

    @Accessor("yd")
    void plunderwind$setVelocityY(double yd);

    @Accessor("zd")
    double plunderwind$getVelocityZ();

    @Accessor("zd")
    void plunderwind$setVelocityZ(double zd);

    /**
     * Age counts ticks since the particle spawned.
     */
    @Accessor("age")
    int plunderwind$getAge();

    @Accessor("onGround")
    boolean plunderwind$isOnGround();
}
