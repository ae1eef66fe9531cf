// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.DefaultVertexFormat: the block vertex format.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** position, colour, uv, light, normal (+ padding), as in the game. */
    public static final VertexFormat BLOCK = new VertexFormat(32);
    private DefaultVertexFormat() {}
}
