// Stand-in for Blaze3D's com.mojang.blaze3d.platform.Lighting: lighting setup calls, no effect (no OpenGL).
package com.mojang.blaze3d.platform;

public final class Lighting {
    private Lighting() {}
    public static void setupFor3DItems() {}
}
