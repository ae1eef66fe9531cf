// Stand-in for Blaze3D's com.mojang.blaze3d.vertex.ByteBufferBuilder: a growable heap byte buffer.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;

    /**
     * Heap memory here, whereas Blaze3D's ByteBufferBuilder manages off-heap native memory.
     */
    public ByteBufferBuilder(int capacity) { buffer = ByteBuffer.allocate(Math.max(16, capacity)).order(ByteOrder.nativeOrder()); }

    ByteBuffer reserve(int bytes) {
        if (buffer == null) throw new IllegalStateException("Buffer is closed");
        if (buffer.remaining() < bytes) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(buffer.capacity() * 2, buffer.position() + bytes)).order(ByteOrder.nativeOrder());
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
        return buffer;
    }

    ByteBuffer take() {
        ByteBuffer done = buffer.flip().slice().order(ByteOrder.nativeOrder());
        buffer = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder());
        return done;
    }

    @Override public void close() { buffer = null; }
}
