// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureManager: registered textures by location.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Keeps textures in a map and closes one that is replaced or released; getTexture gives null for
 * an unregistered location, whereas Minecraft creates and registers a texture for it.
 */
public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> textures = new ConcurrentHashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) { this.resourceManager = resourceManager; }

    public void register(ResourceLocation location, AbstractTexture texture) {
        AbstractTexture old = textures.put(location, texture);
        if (old != null && old != texture) old.close();
    }

    /** The texture registered under the location, or null. */
    public AbstractTexture getTexture(ResourceLocation location) { return textures.get(location); }

    public void release(ResourceLocation location) {
        AbstractTexture old = textures.remove(location);
        if (old != null) old.close();
    }

    @Override public void close() { textures.keySet().forEach(this::release); }
}
