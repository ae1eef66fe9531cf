// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.MeshData: a finished vertex (and optional index) buffer.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertices, indices;
    private final VertexFormat.Mode mode;
    private final int vertexCount;

    MeshData(ByteBuffer vertices, ByteBuffer indices, VertexFormat.Mode mode, int vertexCount) {
        this.vertices = vertices;
        this.indices = indices;
        this.mode = mode;
        this.vertexCount = vertexCount;
    }
    public ByteBuffer vertexBuffer() { return vertices; }
    public ByteBuffer indexBuffer() { return indices; }
    int vertexCount() { return vertexCount; }
    /**
     * Releases nothing here, unlike Blaze3D, which frees its vertex data.
     */
    @Override public void close() {}
}
