// Stand-in for Minecraft (no registry serves it): an entry of the server list, with its address.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String ip;
}
