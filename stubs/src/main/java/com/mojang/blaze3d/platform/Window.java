// Stand-in for Blaze3D's com.mojang.blaze3d.platform.Window: window and framebuffer size and GUI scale (no real window).
package com.mojang.blaze3d.platform;

public final class Window {
    private int width, height, framebufferWidth, framebufferHeight, guiScaledWidth, guiScaledHeight;
    private double guiScale = 1;
    private boolean fullscreen;

    public Window(int width, int height) { setWindowed(width, height); }

    public int getWidth() { return framebufferWidth; }
    public int getHeight() { return framebufferHeight; }
    public int getScreenWidth() { return width; }
    public int getScreenHeight() { return height; }
    public double getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return guiScaledWidth; }
    public int getGuiScaledHeight() { return guiScaledHeight; }
    public boolean isFullscreen() { return fullscreen; }
    public void toggleFullScreen() { fullscreen = !fullscreen; }

    public void setWindowed(int width, int height) {
        this.width = framebufferWidth = Math.max(1, width);
        this.height = framebufferHeight = Math.max(1, height);
        setGuiScale(guiScale);
    }

    /** The largest scale up to the requested one (0 = auto) that keeps at least 320x240 GUI pixels; even when Unicode is forced. */
    public int calculateScale(int guiScale, boolean forceUnicode) {
        int scale = 1;
        while (scale != guiScale && scale < framebufferWidth && scale < framebufferHeight
                && framebufferWidth / (scale + 1) >= 320 && framebufferHeight / (scale + 1) >= 240) scale++;
        if (forceUnicode && scale % 2 != 0) scale++;
        return scale;
    }

    public void setGuiScale(double scale) {
        guiScale = scale;
        guiScaledWidth = (int) Math.ceil(framebufferWidth / scale);
        guiScaledHeight = (int) Math.ceil(framebufferHeight / scale);
    }
}
