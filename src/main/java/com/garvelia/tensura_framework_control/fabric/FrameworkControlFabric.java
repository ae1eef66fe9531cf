/*
 * Connects the mod's two payload channels to Fabric networking on the server side, then starts the
 * shared mod logic. Both payload types are registered for play traffic in each direction. Each
 * network class gets a sender that silently drops a packet when the player cannot receive that
 * type. Incoming packets are queued onto the server before reaching receiveServer.
 * FrameworkControl.init runs only after every channel, sender and receiver is in place.
 */
package com.garvelia.tensura_framework_control.fabric;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;
import com.garvelia.tensura_framework_control.network.WorldgenNetwork;
import com.garvelia.tensura_framework_control.network.WorldgenPayload;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;

public final class FrameworkControlFabric implements ModInitializer {
    @Override
    public void onInitialize() {
        // Each type is registered in both directions because the same TYPE is both sent by the
        // server senders below and received from clients by the global receivers.
        PayloadTypeRegistry.playC2S().register(FrameworkControlPayload.TYPE, FrameworkControlPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(FrameworkControlPayload.TYPE, FrameworkControlPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(WorldgenPayload.TYPE, WorldgenPayload.CODEC);
        PayloadTypeRegistry.playS2C().register(WorldgenPayload.TYPE, WorldgenPayload.CODEC);
        WorldgenNetwork.serverSender((player, payload) -> {
            // The canSend check skips players whose connection has not declared this payload type,
            // so a send never targets a client that cannot decode it.
            if (ServerPlayNetworking.canSend(player, WorldgenPayload.TYPE)) {
                ServerPlayNetworking.send(player, payload);
            }
        });
        // execute queues the handler as a task on the server instead of running it inside the
        // receive callback itself.
        ServerPlayNetworking.registerGlobalReceiver(WorldgenPayload.TYPE, (payload, context) ->
                context.server().execute(() -> WorldgenNetwork.receiveServer(context.player(), payload)));
        FrameworkControlNetwork.serverSender((player, payload) -> {
            if (ServerPlayNetworking.canSend(player, FrameworkControlPayload.TYPE)) {
                ServerPlayNetworking.send(player, payload);
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(FrameworkControlPayload.TYPE, (payload, context) ->
                context.server().execute(() -> FrameworkControlNetwork.receiveServer(context.player(), payload)));
        FrameworkControl.init();
    }
}
