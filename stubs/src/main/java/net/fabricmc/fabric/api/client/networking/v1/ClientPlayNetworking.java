// Stand-in for Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking: client-side payload receivers and sending.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    // Set by the launcher that connects this client to a server in the same process; unset means not connected.
    public static volatile Predicate<CustomPacketPayload.Type<?>> serverAccepts = type -> false;
    public static volatile Consumer<CustomPacketPayload> toServer;

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return toServer != null && PayloadTypeRegistry.playC2S().codec(type) != null && serverAccepts.test(type);
    }

    public static void send(CustomPacketPayload payload) {
        Consumer<CustomPacketPayload> sender = toServer;
        if (sender == null) throw new IllegalStateException("Cannot send packets when not in game!");
        if (PayloadTypeRegistry.playC2S().codec(payload.type()) == null)
            throw new IllegalArgumentException("Payload type not registered for sending to the server: " + payload.type());
        sender.accept(payload);
    }

    // Launcher side: hands a payload decoded from the server to the receiver of its type; false when there is none.
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type());
        if (handler == null) return false;
        Minecraft client = Minecraft.getInstance();
        handler.receive(payload, new Context() {
            @Override public Minecraft client() { return client; }
            @Override public LocalPlayer player() { return client.player; }
        });
        return true;
    }

    // Launcher side: whether a receiver is registered for the type (the server's canSend).
    public static boolean hasReceiver(CustomPacketPayload.Type<?> type) { return RECEIVERS.containsKey(type); }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();

        LocalPlayer player();
    }
}
