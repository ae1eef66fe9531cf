// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.MainTarget: the window's framebuffer.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        createBuffers(width, height, false);
    }
}
