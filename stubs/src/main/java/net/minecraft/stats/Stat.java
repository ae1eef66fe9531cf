// Stand-in for Minecraft's net.minecraft.stats.Stat: one statistic (only used as a key).
package net.minecraft.stats;

public class Stat<T> {
    private final T value;

    public Stat(T value) { this.value = value; }
}
