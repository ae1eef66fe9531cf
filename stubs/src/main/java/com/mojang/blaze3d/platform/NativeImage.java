// Stand-in for Blaze3D's com.mojang.blaze3d.platform.NativeImage: pixel data in memory (ABGR ints), PNG read/write via ImageIO.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    private final int width, height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) { this(Format.RGBA, width, height, useCalloc); }
    /**
     * Format and useCalloc are ignored: every image holds one ABGR int per pixel on the heap,
     * whereas Blaze3D allocates native memory sized by the format's channel count and rejects RGBA
     * pixel access on other formats.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static NativeImage read(InputStream input) throws IOException { return read(Format.RGBA, input); }
    public static NativeImage read(Format format, InputStream input) throws IOException {
        BufferedImage decoded = ImageIO.read(input);
        if (decoded == null) throw new IOException("Could not load image: not a supported image");
        return fromImage(format, decoded);
    }

    /** Copies an ARGB image (e.g. the window image) into a new NativeImage. */
    public static NativeImage fromImage(Format format, BufferedImage image) {
        NativeImage result = new NativeImage(format, image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < result.height; y++) for (int x = 0; x < result.width; x++) result.pixels[y * result.width + x] = swap(image.getRGB(x, y));
        return result;
    }

    /** ARGB to ABGR and back: swaps the red and blue bytes. */
    private static int swap(int color) { return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >> 16 & 0xFF; }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    private int index(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height) throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
        return y * width + x;
    }
    public int getPixelRGBA(int x, int y) { return pixels[index(x, y)]; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[index(x, y)] = abgr; }

    /** An ARGB copy of the pixels, used to draw the image with Java2D. */
    public BufferedImage toBufferedImage() {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, swap(getPixelRGBA(x, y)));
        return image;
    }

    public void writeToFile(Path path) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) Files.createDirectories(parent);
        if (!ImageIO.write(toBufferedImage(), "png", path.toFile())) throw new IOException("No PNG writer");
    }

    @Override public void close() { pixels = null; }

    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }
}
