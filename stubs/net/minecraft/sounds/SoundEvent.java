// Stand-in for Minecraft (no registry serves it): a sound, known by its id.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvent {
    private final Identifier location;

    SoundEvent(Identifier location) { this.location = location; }

    @Override public String toString() { return location.toString(); }
}
