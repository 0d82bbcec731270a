// Stand-in for Minecraft (no registry serves it): the kind of resource pack (the client's resources).
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
