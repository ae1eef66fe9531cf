// Part of the stand-in client launcher (no Minecraft counterpart): the in-memory play connection; every payload crosses as bytes through the codec its type was registered with.
package net.minecraft.client.main;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

final class MemoryConnection {
    private final Queue<Runnable> serverbound = new ConcurrentLinkedQueue<>();
    private final MinecraftServer server;
    private final UUID player;

    /** Connects the client to the player's connection on the server: installs both directions of the networking hooks. */
    MemoryConnection(Minecraft minecraft, MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = player.getUUID();
        ServerGamePacketListenerImpl listener = player.connection;
        RegistryAccess registries = server.registryAccess();
        ClientPlayNetworking.serverAccepts = ServerPlayNetworking::hasReceiver;
        ClientPlayNetworking.toServer = payload -> {
            byte[] bytes = encode(PayloadTypeRegistry.playC2S(), payload, registries);
            serverbound.add(() -> {
                ServerPlayer target = server.getPlayerList().getPlayer(this.player);
                CustomPacketPayload decoded = decode(PayloadTypeRegistry.playC2S(), bytes, registries);
                if (target != null && !ServerPlayNetworking.receive(target, decoded)) MinecraftServer.LOGGER.warn("No server receiver for {}", decoded.type().id());
            });
        };
        ServerPlayNetworking.clientAccepts = (target, type) -> target.connection == listener && ClientPlayNetworking.hasReceiver(type);
        ServerPlayNetworking.toClient = (target, payload) -> {
            if (target.connection != listener) return;
            byte[] bytes = encode(PayloadTypeRegistry.playS2C(), payload, registries);
            minecraft.execute(() -> {
                CustomPacketPayload decoded = decode(PayloadTypeRegistry.playS2C(), bytes, registries);
                if (!ClientPlayNetworking.receive(decoded)) MinecraftServer.LOGGER.warn("No client receiver for {}", decoded.type().id());
            });
        };
    }

    /** Runs a serverbound action (a command the player sent) in order with the payloads. */
    void toServer(Runnable action) { serverbound.add(action); }

    /** Server side of one tick: what the client sent so far, in order. */
    void receiveOnServer() {
        for (Runnable packet; (packet = serverbound.poll()) != null; ) packet.run();
    }

    void close() {
        ClientPlayNetworking.toServer = null;
        ClientPlayNetworking.serverAccepts = type -> false;
        ServerPlayNetworking.clientAccepts = (target, type) -> false;
        ServerPlayNetworking.toClient = (target, payload) -> {};
        serverbound.clear();
    }

    @SuppressWarnings("unchecked")
    private static byte[] encode(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, CustomPacketPayload payload, RegistryAccess registries) {
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = registry.codec((CustomPacketPayload.Type<CustomPacketPayload>) payload.type());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(new byte[0], registries);
        buffer.writeUtf(payload.type().id().toString(), 32767);
        codec.encode(buffer, payload);
        return buffer.array();
    }

    private static CustomPacketPayload decode(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, byte[] bytes, RegistryAccess registries) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes, registries);
        CustomPacketPayload.Type<CustomPacketPayload> type = new CustomPacketPayload.Type<>(ResourceLocation.parse(buffer.readUtf(32767)));
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec = registry.codec(type);
        if (codec == null) throw new IllegalStateException("Unknown payload type " + type.id());
        CustomPacketPayload payload = codec.decode(buffer);
        if (buffer.readableBytes() > 0) throw new IllegalStateException("Payload " + type.id() + " left " + buffer.readableBytes() + " bytes unread");
        return payload;
    }
}
