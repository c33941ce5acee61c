// Stand-in for the Fabric loader's client entrypoint type; the host calls onInitializeClient once.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
