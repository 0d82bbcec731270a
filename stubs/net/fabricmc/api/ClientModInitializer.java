// Stand-in for the Fabric loader (no registry serves it): the client entrypoint type.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
