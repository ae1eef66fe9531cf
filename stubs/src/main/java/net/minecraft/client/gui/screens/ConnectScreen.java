// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConnectScreen: shows "connecting" and hands the address to the host's connector.
package net.minecraft.client.gui.screens;

import java.util.function.BiConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    /** Set by the launcher: connects to the given server (in this process); unset means nothing can be reached. */
    public static volatile BiConsumer<ServerAddress, ServerData> connector;
    private final Screen parent;

    private ConnectScreen(Screen parent) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
    }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay, TransferState transferState) {
        minecraft.setScreen(new ConnectScreen(parent));
        BiConsumer<ServerAddress, ServerData> target = connector;
        if (target != null) target.accept(address, data);
        else minecraft.setScreen(new DisconnectedScreen(parent, Component.translatable("connect.failed"), Component.literal("No server can be reached")));
    }

    @Override public boolean shouldCloseOnEsc() { return false; }
}
