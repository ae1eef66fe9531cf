// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads through the in-process connection.
package net.neoforged.neoforge.network;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

// The same path as the Fabric stand-in: the payloads must be registered (PayloadRegistrar does that).
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) { ClientPlayNetworking.send(payload); }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) { ServerPlayNetworking.send(player, payload); }
}
