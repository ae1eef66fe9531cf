// Stand-in for Minecraft's net.minecraft.util.random.Weight: a non-negative weight.
package net.minecraft.util.random;

public final class Weight {
    private final int value;

    private Weight(int value) { this.value = value; }

    public static Weight of(int value) {
        if (value < 0) throw new IllegalArgumentException("Weight should be >= 0");
        return new Weight(value);
    }

    public int asInt() { return value; }
    @Override public String toString() { return Integer.toString(value); }
}
