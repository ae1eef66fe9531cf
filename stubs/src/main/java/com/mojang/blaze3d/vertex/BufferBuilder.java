// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.BufferBuilder: writes the vertices it is given into its byte buffer.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.bytes = bytes;
        this.mode = mode;
        this.format = format;
    }

    /**
     * Element offsets are fixed to the 32-byte block layout whatever the format, whereas Blaze3D
     * takes each element's offset from the format and skips elements the format lacks.
     */
    private ByteBuffer at(int offset) {
        if (!building) throw new IllegalStateException("Not building!");
        if (vertices == 0) throw new IllegalStateException("Not building vertex");
        ByteBuffer buffer = bytes.reserve(0);
        buffer.position(buffer.position() - format.getVertexSize() + offset);
        return buffer;
    }

    private void back(ByteBuffer buffer, int offset, int written) { buffer.position(buffer.position() + format.getVertexSize() - offset - written); }

    @Override public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) throw new IllegalStateException("Not building!");
        ByteBuffer buffer = bytes.reserve(format.getVertexSize());
        int start = buffer.position();
        buffer.putFloat(x).putFloat(y).putFloat(z);
        buffer.position(start + format.getVertexSize());
        vertices++;
        return this;
    }
    @Override public VertexConsumer setColor(int r, int g, int b, int a) { ByteBuffer f = at(12); f.put((byte) r).put((byte) g).put((byte) b).put((byte) a); back(f, 12, 4); return this; }
    @Override public VertexConsumer setUv(float u, float v) { ByteBuffer f = at(16); f.putFloat(u).putFloat(v); back(f, 16, 8); return this; }
    @Override public VertexConsumer setUv1(int u, int v) { return this; }
    @Override public VertexConsumer setUv2(int u, int v) { ByteBuffer f = at(24); f.putShort((short) u).putShort((short) v); back(f, 24, 4); return this; }
    @Override public VertexConsumer setNormal(float x, float y, float z) { ByteBuffer f = at(28); f.put((byte) (x * 127)).put((byte) (y * 127)).put((byte) (z * 127)); back(f, 28, 3); return this; }

    /** Returns the finished mesh, or null when no vertex was added. */
    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        ByteBuffer data = bytes.take();
        return vertices == 0 ? null : new MeshData(data, null, mode, vertices);
    }
}
