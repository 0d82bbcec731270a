// Stand-in for Minecraft (no registry serves it): the volume category a sound plays in.
package net.minecraft.sounds;

public enum SoundSource { BLOCKS }
