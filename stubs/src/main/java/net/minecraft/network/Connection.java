// Stand-in for Minecraft's net.minecraft.network.Connection: one end of a connection (in memory; no sockets).
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public class Connection {
    private final PacketFlow receiving;

    public Connection(PacketFlow receiving) { this.receiving = receiving; }
}
