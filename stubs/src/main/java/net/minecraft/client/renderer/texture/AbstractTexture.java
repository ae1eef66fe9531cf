// Stand-in for Minecraft's net.minecraft.client.renderer.texture.AbstractTexture: a texture with an id (no OpenGL).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;
import java.io.IOException;
import net.minecraft.server.packs.resources.ResourceManager;

public abstract class AbstractTexture implements AutoCloseable {
    protected int id = -1;

    public int getId() {
        if (id == -1) id = TextureUtil.generateTextureId();
        return id;
    }

    /**
     * Only forgets the id; Minecraft's also frees the GL texture.
     */
    public void releaseId() { id = -1; }

    public abstract void load(ResourceManager resourceManager) throws IOException;

    @Override public void close() {}
}
