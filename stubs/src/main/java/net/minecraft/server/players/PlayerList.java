// Stand-in for Minecraft's net.minecraft.server.players.PlayerList: the online players, operators and per-player stats/advancements.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import dev.architectury.event.events.common.PlayerEvent;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;

/**
 * Stats and advancements are created on first request and kept in memory, not loaded from the
 * world's player files.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final ServerOpList ops = new ServerOpList();
    private final Map<UUID, ServerStatsCounter> stats = new ConcurrentHashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new ConcurrentHashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }
    public int getPlayerCount() { return players.size(); }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerOpList getOps() { return ops; }
    public void deop(GameProfile profile) { ops.remove(profile); }

    /** The stand-in sends no packets; a player's permission level is read live from the operator list. */
    public void sendPlayerPermissionLevel(ServerPlayer player) {}

    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter());
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        return advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements(player, server.getAdvancements()));
    }

    /** Replaces the player by a fresh body in the same level, keeping its connection, and fires the respawn event. */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        player.remove(reason);
        // The fresh player gets default client information and a default position rather than a
        // respawn point, and keepAllPlayerData only reaches the event, unlike Minecraft, which
        // copies data over from the old player.
        ServerPlayer fresh = new ServerPlayer(server, player.serverLevel(), player.getGameProfile(), ClientInformation.createDefault());
        fresh.connection = player.connection;
        fresh.setId(player.getId());
        int index = players.indexOf(player);
        if (index >= 0) players.set(index, fresh);
        player.serverLevel().addFreshEntity(fresh);
        PlayerEvent.PLAYER_RESPAWN.invoker().respawn(fresh, keepAllPlayerData, reason);
        return fresh;
    }
}
