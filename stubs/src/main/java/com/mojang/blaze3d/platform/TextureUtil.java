// Stand-in for Blaze3D's com.mojang.blaze3d.platform.TextureUtil: hands out texture ids (no OpenGL).
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

public final class TextureUtil {
    private static final AtomicInteger IDS = new AtomicInteger();
    private TextureUtil() {}
    public static int generateTextureId() { return IDS.incrementAndGet(); }
}
