// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's side of an in-memory play connection.
package net.minecraft.client.multiplayer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }

    // NeoForge's listener extension: whether the server on this connection accepts the payload type (the in-process channel check).
    public boolean hasChannel(CustomPacketPayload.Type<?> type) { return ClientPlayNetworking.canSend(type); }
}
