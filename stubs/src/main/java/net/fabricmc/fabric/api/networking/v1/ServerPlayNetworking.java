// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking: server-side payload receivers and sending.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    // Set by the launcher that connects a client in the same process; with no client nothing is accepted.
    public static volatile BiPredicate<ServerPlayer, CustomPacketPayload.Type<?>> clientAccepts = (player, type) -> false;
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> toClient = (player, payload) -> {};

    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return PayloadTypeRegistry.playS2C().codec(type) != null && clientAccepts.test(player, type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (PayloadTypeRegistry.playS2C().codec(payload.type()) == null)
            throw new IllegalArgumentException("Payload type not registered for sending to clients: " + payload.type());
        toClient.accept(player, payload);
    }

    // Launcher side: hands a payload decoded from a client to the receiver of its type; false when there is none.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(ServerPlayer player, T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        handler.receive(payload, new Context() {
            @Override public MinecraftServer server() { return player.server; }
            @Override public ServerPlayer player() { return player; }
        });
        return true;
    }

    // Launcher side: whether a receiver is registered for the type (the client's canSend).
    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) { return RECEIVERS.containsKey(type); }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
