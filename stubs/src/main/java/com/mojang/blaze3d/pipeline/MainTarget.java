// Stand-in for Blaze3D's com.mojang.blaze3d.pipeline.MainTarget: the window's framebuffer, whose image is what screenshots save.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super(true);
        createBuffers(width, height, false);
    }

    @Override
    public void createBuffers(int width, int height, boolean clearError) {
        super.createBuffers(width, height, clearError);
        image();
    }
}
