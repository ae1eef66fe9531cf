/*
 * Sets up the client side. It starts the client logic, then gives both network classes Fabric's
 * send function and a check for whether the current server accepts each payload type. Incoming
 * payloads go to receiveClient through the client's task queue. On disconnect, worldgen and client
 * state are reset so nothing carries over to the next server. A key binding is registered, and
 * every client tick first runs FrameworkControlClient.tick and then handles that key.
 */
package com.garvelia.tensura_framework_control.fabric;

import com.garvelia.tensura_framework_control.client.FrameworkControlClient;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;
import com.garvelia.tensura_framework_control.network.WorldgenNetwork;
import com.garvelia.tensura_framework_control.network.WorldgenPayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public final class FrameworkControlFabricClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        FrameworkControlClient.init();
        FrameworkControlNetwork.clientSender(ClientPlayNetworking::send);
        // The supplier is evaluated each time it is asked, so the answer follows the current
        // connection rather than the state at startup.
        FrameworkControlNetwork.clientAvailability(() -> ClientPlayNetworking.canSend(FrameworkControlPayload.TYPE));
        WorldgenNetwork.clientSender(ClientPlayNetworking::send);
        WorldgenNetwork.clientAvailability(() -> ClientPlayNetworking.canSend(WorldgenPayload.TYPE));
        ClientPlayNetworking.registerGlobalReceiver(WorldgenPayload.TYPE, (payload, context) ->
                context.client().execute(() -> WorldgenNetwork.receiveClient(payload)));
        ClientPlayNetworking.registerGlobalReceiver(FrameworkControlPayload.TYPE, (payload, context) ->
                context.client().execute(() -> FrameworkControlNetwork.receiveClient(payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            WorldgenNetwork.resetClient();
            FrameworkControlClient.reset();
        });
        KeyMapping key = KeyBindingHelper.registerKeyBinding(new KeyMapping(
                "tensura_framework_control.key.open", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_RIGHT_SHIFT,
                "tensura_framework_control.key.category"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            FrameworkControlClient.tick();
            // The loop runs until key.consumeClick() returns false, so every press reported in one
            // tick gets handled. Presses made while client.player is null are still consumed
            // but open nothing.
            while (key.consumeClick()) {
                if (client.player != null) FrameworkControlClient.openFromKeybinding();
            }
        });
    }
}
