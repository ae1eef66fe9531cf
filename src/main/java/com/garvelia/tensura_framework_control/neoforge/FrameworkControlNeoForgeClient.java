/*
 * Wires the mod's client side into NeoForge. Client setup initializes FrameworkControlClient and
 * installs senders to the server. It also installs availability checks that are true only when a
 * connection exists and advertises the payload channel, and it registers the config screen
 * factory. A right-shift key mapping is registered on the mod bus. On the game bus, each client
 * tick runs the client's tick logic and then handles key presses, and logging out resets both
 * client states.
 */
package com.garvelia.tensura_framework_control.neoforge;

import com.mojang.blaze3d.platform.InputConstants;
import com.garvelia.tensura_framework_control.client.FrameworkControlClient;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;
import com.garvelia.tensura_framework_control.network.WorldgenNetwork;
import com.garvelia.tensura_framework_control.network.WorldgenPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(modid = "tensura_framework_control", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FrameworkControlNeoForgeClient {
    /**
     * Defaults to right shift, under its own key category, and players can rebind it through the
     * controls screen.
     */
    private static final KeyMapping KEY = new KeyMapping(
            "tensura_framework_control.key.open", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_RIGHT_SHIFT, "tensura_framework_control.key.category");

    @SubscribeEvent
    public static void setup(FMLClientSetupEvent event) {
        // enqueueWork defers this block to the main thread after parallel setup, so the client
        // state and senders are set up there.
        event.enqueueWork(() -> {
            FrameworkControlClient.init();
            FrameworkControlNetwork.clientSender(payload -> PacketDistributor.sendToServer(payload));
            WorldgenNetwork.clientSender(payload -> PacketDistributor.sendToServer(payload));
            // The check runs each time it is called, not once. It returns false while there is no
            // connection, for example on the title screen, and when the server lacks the worldgen
            // channel.
            WorldgenNetwork.clientAvailability(() -> Minecraft.getInstance().getConnection() != null
                    && Minecraft.getInstance().getConnection().hasChannel(WorldgenPayload.TYPE));
            // orElseThrow makes client setup fail if this mod's container is missing, and it never
            // registers a factory for some other mod. The factory ignores the mod argument and
            // builds the screen from the parent screen.
            ModList.get().getModContainerById("tensura_framework_control").orElseThrow()
                    .registerExtensionPoint(IConfigScreenFactory.class,
                            () -> (mod, parent) -> FrameworkControlClient.configScreen(parent));
            FrameworkControlNetwork.clientAvailability(() -> Minecraft.getInstance().getConnection() != null
                    && Minecraft.getInstance().getConnection().hasChannel(FrameworkControlPayload.TYPE));
        });
    }

    @SubscribeEvent
    public static void keys(RegisterKeyMappingsEvent event) {
        event.register(KEY);
    }

    /**
     * No bus is named here, unlike the outer class, so these handlers subscribe to the game event
     * bus.
     */
    @EventBusSubscriber(modid = "tensura_framework_control", value = Dist.CLIENT)
    public static final class GameEvents {
        @SubscribeEvent
        public static void tick(ClientTickEvent.Post event) {
            // The client's tick logic runs on every client tick before any key handling.
            FrameworkControlClient.tick();
            // The loop drains every click queued since the last tick. Each one opens the screen
            // while a player exists, and clicks made with no player are consumed and dropped.
            while (KEY.consumeClick()) {
                if (Minecraft.getInstance().player != null) {
                    FrameworkControlClient.openFromKeybinding();
                }
            }
        }

        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            // Clearing both client states on logout means the next server session starts without
            // the previous server's data.
            WorldgenNetwork.resetClient();
            FrameworkControlClient.reset();
        }
    }
}
