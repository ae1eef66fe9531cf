// Stand-in for Minecraft's net.minecraft.client.renderer.texture.DynamicTexture: a texture that holds a NativeImage's pixels.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.awt.image.BufferedImage;
import net.minecraft.server.packs.resources.ResourceManager;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;
    private BufferedImage image;

    public DynamicTexture(NativeImage pixels) { this.pixels = pixels; }

    /** The pixels as an ARGB image for the Java2D GuiGraphics; null once closed. */
    public BufferedImage image() {
        if (image == null && pixels != null) image = pixels.toBufferedImage();
        return image;
    }

    @Override public void load(ResourceManager resourceManager) {}

    @Override public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        image = null;
        releaseId();
    }
}
