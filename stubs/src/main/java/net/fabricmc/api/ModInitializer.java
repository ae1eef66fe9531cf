// Stand-in for the Fabric loader's net.fabricmc.api.ModInitializer: the common ("main") entrypoint.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
