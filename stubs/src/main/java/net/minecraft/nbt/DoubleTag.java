// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag: a working NBT double value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private final double data;
    private DoubleTag(double data) { this.data = data; }
    /**
     * A new tag is made on every call, whereas Minecraft hands back one shared tag for 0.0.
     */
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }
    @Override public byte getId() { return TAG_DOUBLE; }
    @Override public Number getAsNumber() { return data; }
    @Override public void write(DataOutput output) throws IOException { output.writeDouble(data); }
    @Override public String toString() { return data + "d"; }
}
