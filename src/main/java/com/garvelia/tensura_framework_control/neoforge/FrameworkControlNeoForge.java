/*
 * Sets up the mod on NeoForge for both sides. The constructor hooks payload registration onto the
 * mod bus. It installs server-to-player senders that skip any player whose connection lacks the
 * matching channel, and it calls FrameworkControl.init only after those senders are in place.
 * registerPayloads declares two optional bidirectional payloads. Their handlers move work onto the
 * main thread, then route it to the server or client receiver depending on whether the context
 * player is a ServerPlayer.
 */
package com.garvelia.tensura_framework_control.neoforge;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;
import com.garvelia.tensura_framework_control.network.ProtocolJson;
import com.garvelia.tensura_framework_control.network.WorldgenNetwork;
import com.garvelia.tensura_framework_control.network.WorldgenPayload;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod("tensura_framework_control")
public final class FrameworkControlNeoForge {
    public FrameworkControlNeoForge(IEventBus bus) {
        bus.addListener(this::registerPayloads);
        FrameworkControlNetwork.serverSender((player, packet) -> {
            // The registrations are optional, so clients without this payload can still connect.
            // The channel check keeps packets from being sent to them.
            if (player.connection.hasChannel(FrameworkControlPayload.TYPE))
                PacketDistributor.sendToPlayer(player, packet);
        });
        WorldgenNetwork.serverSender((player, packet) -> {
            if (player.connection.hasChannel(WorldgenPayload.TYPE))
                PacketDistributor.sendToPlayer(player, packet);
        });
        // init runs last, so any code it starts can already send packets.
        FrameworkControl.init();
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // "worldgen1" is the registrar's version string. optional() lets a connection proceed when
        // the other side did not register this payload.
        event.registrar("worldgen1").optional().playBidirectional(
                WorldgenPayload.TYPE, WorldgenPayload.CODEC, (payload, context) -> context.enqueueWork(() -> {
                    // A ServerPlayer context means the packet came from a client to the server,
                    // and anything else is handled as client-bound.
                    if (context.player() instanceof ServerPlayer player) {
                        WorldgenNetwork.receiveServer(player, payload);
                    } else {
                        WorldgenNetwork.receiveClient(payload);
                    }
                }));
        // This version string is "6". Both payloads use the same dispatch shape as the worldgen
        // one above.
        event.registrar(Integer.toString(ProtocolJson.VERSION)).optional().playBidirectional(
                FrameworkControlPayload.TYPE,
                FrameworkControlPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        FrameworkControlNetwork.receiveServer(player, payload);
                    } else {
                        FrameworkControlNetwork.receiveClient(payload);
                    }
                }));
    }
}
