// Stand-in for Minecraft's net.minecraft.server.packs.resources.PreparableReloadListener: something that reloads with the resources (synchronously here).
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    void reload(ResourceManager manager);
}
