// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: registers payload codecs and handlers with a version.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

// The codecs and handlers go into the same in-process path as the Fabric stand-in's (PayloadTypeRegistry and the
// Server/ClientPlayNetworking receivers), so one transport serves both loaders; REGISTERED keeps what each type was given.
public final class PayloadRegistrar {
    public static final Map<CustomPacketPayload.Type<?>, Registration> REGISTERED = new ConcurrentHashMap<>();
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version, boolean optional) {
        this.version = version;
        this.optional = optional;
    }

    public PayloadRegistrar optional() { return new PayloadRegistrar(version, true); }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        // Unlike NeoForge, which checks each payload's version and optional flag when a connection
        // is negotiated, this stub only records them in REGISTERED, and nothing here compares
        // them.
        if (REGISTERED.putIfAbsent(type, new Registration(version, optional, codec, handler)) != null)
            throw new IllegalArgumentException("Payload type already registered: " + type);
        PayloadTypeRegistry.playC2S().register(type, codec);
        PayloadTypeRegistry.playS2C().register(type, codec);
        ServerPlayNetworking.registerGlobalReceiver(type, (payload, context) ->
                handler.handle(payload, new Context(context.player(), context.server()::execute)));
        ClientPlayNetworking.registerGlobalReceiver(type, (payload, context) ->
                handler.handle(payload, new Context(context.player(), context.client()::execute)));
        return this;
    }

    public record Registration(String version, boolean optional, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {}

    private record Context(Player player, Executor mainThread) implements IPayloadContext {
        @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            mainThread.execute(() -> { task.run(); done.complete(null); });
            return done;
        }
    }
}
