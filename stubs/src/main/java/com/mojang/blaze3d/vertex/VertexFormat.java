// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.VertexFormat: a vertex layout given by its size in bytes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) { this.vertexSize = vertexSize; }
    public int getVertexSize() { return vertexSize; }

    public enum Mode { QUADS }
}
