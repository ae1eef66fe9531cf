// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: a chunk column position.
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) { this.x = x; this.z = z; }

    public long toLong() { return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32; }
    @Override public boolean equals(Object other) { return other instanceof ChunkPos pos && pos.x == x && pos.z == z; }
    /**
     * Hashes the packed long, not the game's own mixing formula.
     */
    @Override public int hashCode() { return Long.hashCode(toLong()); }
    @Override public String toString() { return "[" + x + ", " + z + "]"; }
}
