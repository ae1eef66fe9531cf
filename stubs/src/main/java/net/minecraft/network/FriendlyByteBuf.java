// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a real growable byte buffer with Minecraft's VarInt/UTF encoding.
package net.minecraft.network;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class FriendlyByteBuf {
    private byte[] data;
    private int readerIndex;
    private int writerIndex;

    /** A buffer to read the given bytes from (or to append to). */
    public FriendlyByteBuf(byte[] bytes) {
        data = bytes.clone();
        writerIndex = data.length;
    }

    public int readableBytes() { return writerIndex - readerIndex; }

    /**
     * Gives a copy of only the unread bytes, whereas Netty's array() returns the whole backing
     * array, read and unused space included.
     */
    public byte[] array() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }

    public FriendlyByteBuf writeByte(int value) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, Math.max(16, data.length * 2));
        data[writerIndex++] = (byte) value;
        return this;
    }

    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + length(1) exceeds writerIndex(" + writerIndex + ")");
        return data[readerIndex++];
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & -128) != 0) { writeByte(value & 127 | 128); value >>>= 7; }
        return writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte part = readByte();
            value |= (part & 127) << shift;
            if ((part & 128) == 0) return value;
        }
    }

    /**
     * Over-long text raises IllegalArgumentException here; Minecraft throws Netty's
     * EncoderException.
     */
    public FriendlyByteBuf writeUtf(String text, int maxLength) {
        if (text.length() > maxLength) throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        writeVarInt(bytes.length);
        for (byte b : bytes) writeByte(b);
        return this;
    }

    /**
     * Bad lengths raise IllegalArgumentException here; Minecraft throws Netty's DecoderException
     * with these messages.
     */
    public String readUtf(int maxLength) {
        int length = readVarInt();
        if (length > maxLength * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        if (length < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        if (length > readableBytes()) throw new IllegalArgumentException("Not enough bytes in buffer, expected " + length + ", but got " + readableBytes());
        String text = new String(data, readerIndex, length, StandardCharsets.UTF_8);
        readerIndex += length;
        if (text.length() > maxLength) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        return text;
    }
}
