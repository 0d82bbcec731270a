// Stand-in for Minecraft (no registry serves it): the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    private SoundEvents() {}

    public static final SoundEvent GRASS_BREAK = new SoundEvent(Identifier.withDefaultNamespace("block.grass.break"));
    public static final SoundEvent GRASS_PLACE = new SoundEvent(Identifier.withDefaultNamespace("block.grass.place"));
}
