// Stand-in for Minecraft's net.minecraft.nbt.FloatTag: a working NBT float value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private final float data;
    private FloatTag(float data) { this.data = data; }
    /**
     * A new tag is made on every call, whereas Minecraft hands back one shared tag for 0.0F.
     */
    public static FloatTag valueOf(float data) { return new FloatTag(data); }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public Number getAsNumber() { return data; }
    @Override public void write(DataOutput output) throws IOException { output.writeFloat(data); }
    @Override public String toString() { return data + "f"; }
}
