// Stand-in for the Fabric loader's main entrypoint type; the host calls onInitialize once.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
