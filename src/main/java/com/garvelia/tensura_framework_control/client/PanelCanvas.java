/*
 * Fixed-size logical canvas for the panel, with one integer scale factor chosen from the window's
 * pixel size.
 */
package com.garvelia.tensura_framework_control.client;

/** Deterministic logical canvas, this project keeps one integer GUI-scale factor. */
public record PanelCanvas(int pixelWidth, int pixelHeight, double scale, int width, int height) {
    /**
     * The scale is at least 2 when possible, but capped so the canvas keeps at least 320x180. For
     * 1920x1080 the scale is 2, giving 960x540; for 500x300 it is 1, giving 500x300.
     */
    public static PanelCanvas create(int pixelWidth, int pixelHeight) {
        int w = Math.max(1, pixelWidth), h = Math.max(1, pixelHeight);
        int preferred = Math.max(2, (int) Math.floor(Math.min(w / 960.0, h / 540.0)));
        int fitting = (int) Math.floor(Math.min(w / 320.0, h / 180.0));
        double scale = Math.max(1, Math.min(preferred, fitting));
        return new PanelCanvas(w, h, scale, (int) Math.ceil(w / scale), (int) Math.ceil(h / scale));
    }

    /**
     * These convert between GUI coordinates, where guiWidth spans pixelWidth, and canvas units;
     * the toGui methods invert the fromGui methods.
     */
    public double fromGuiX(double x, int guiWidth) { return x * pixelWidth / Math.max(1, guiWidth) / scale; }
    public double fromGuiY(double y, int guiHeight) { return y * pixelHeight / Math.max(1, guiHeight) / scale; }
    public double toGuiX(double x, int guiWidth) { return x * scale * Math.max(1, guiWidth) / pixelWidth; }
    public double toGuiY(double y, int guiHeight) { return y * scale * Math.max(1, guiHeight) / pixelHeight; }
    public double renderRatio(double minecraftGuiScale) { return scale / minecraftGuiScale; }
}
