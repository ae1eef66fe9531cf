// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter: a player's statistics on the server (kept in memory).
package net.minecraft.stats;

import java.util.HashSet;
import java.util.Set;

public class ServerStatsCounter extends StatsCounter {
    private final Set<Stat<?>> dirty = new HashSet<>();

    public void markAllDirty() { dirty.addAll(stats.keySet()); }
}
