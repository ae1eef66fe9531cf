// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's side of an in-memory play connection.
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }
}
