// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's play connection on the server.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final MinecraftServer server;
    private final Connection connection;
    private final CommonListenerCookie cookie;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.player = player;
        this.cookie = cookie;
    }

    // NeoForge's listener extension: whether the client on this connection accepts the payload type (the in-process channel check).
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return ServerPlayNetworking.canSend(player, type); }
}
