// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: this client's own player (permission level, chat messages go to the log).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import org.slf4j.LoggerFactory;

public class LocalPlayer extends AbstractClientPlayer {
    private int permissionLevel;

    public LocalPlayer(ClientLevel level, GameProfile profile) { super(level, profile); }

    public void setPermissionLevel(int level) { permissionLevel = level; }
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    public void displayClientMessage(Component message, boolean overlay) {
        LoggerFactory.getLogger("Chat").info("[{}] {}", overlay ? "ACTION BAR" : "CHAT", message.getString());
    }
}
