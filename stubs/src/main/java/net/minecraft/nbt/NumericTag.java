// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: a working numeric NBT value.
package net.minecraft.nbt;

import java.util.Objects;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();
    /**
     * Doubles and floats truncate toward zero here (-1.5 gives -1), while Minecraft's tags floor
     * them (-1.5 gives -2).
     */
    public long getAsLong() { return getAsNumber().longValue(); }
    public int getAsInt() { return getAsNumber().intValue(); }
    public short getAsShort() { return getAsNumber().shortValue(); }
    public byte getAsByte() { return getAsNumber().byteValue(); }
    public double getAsDouble() { return getAsNumber().doubleValue(); }
    public float getAsFloat() { return getAsNumber().floatValue(); }
    @Override public Tag copy() { return this; }
    @Override public boolean equals(Object other) {
        return other instanceof NumericTag tag && tag.getId() == getId() && tag.getAsNumber().equals(getAsNumber());
    }
    @Override public int hashCode() { return Objects.hash(getId(), getAsNumber()); }
    @Override public String toString() { return getAsNumber().toString(); }
}
