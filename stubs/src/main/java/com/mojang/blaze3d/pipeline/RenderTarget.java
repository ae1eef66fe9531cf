// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.RenderTarget: a framebuffer with a colour texture id and an image (the main one's is the window image).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.TextureUtil;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public abstract class RenderTarget {
    public int width, height;
    protected int colorTextureId = -1;
    public final float[] clearChannels = {1, 1, 1, 0};
    private BufferedImage image;

    /**
     * useDepth is ignored and no depth buffer exists, unlike Blaze3D, which creates one when
     * useDepth is true.
     */
    protected RenderTarget(boolean useDepth) {}

    public void resize(int width, int height, boolean clearError) {
        destroyBuffers();
        createBuffers(width, height, clearError);
    }

    public void createBuffers(int width, int height, boolean clearError) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        colorTextureId = TextureUtil.generateTextureId();
        image = null;
    }

    public void destroyBuffers() {
        colorTextureId = -1;
        image = null;
    }

    public void setClearColor(float r, float g, float b, float a) { clearChannels[0] = r; clearChannels[1] = g; clearChannels[2] = b; clearChannels[3] = a; }

    public void clear(boolean clearError) {
        if (image == null) return;
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color(clearChannels[0], clearChannels[1], clearChannels[2], clearChannels[3]));
        g.fillRect(0, 0, width, height);
        g.dispose();
    }

    /**
     * Does nothing in this stub; Blaze3D binds the framebuffer for drawing.
     */
    public void bindWrite(boolean setViewport) {}
    public void unbindWrite() {}
    public int getColorTextureId() { return colorTextureId; }

    /** The pixels of this target (ARGB, width x height), created on first use. */
    public BufferedImage image() {
        if (image == null || image.getWidth() != width || image.getHeight() != height) image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        return image;
    }
}
