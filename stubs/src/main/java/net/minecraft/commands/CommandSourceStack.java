// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: who runs a command (player or console), with a permission level and feedback.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER = new SimpleCommandExceptionType(Component.translatableWithFallback("permissions.requires.player", "A player is required to run this command here"));
    private final CommandSource source;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(CommandSource source, ServerLevel level, int permissionLevel, String textName,
                              Component displayName, MinecraftServer server, Entity entity) {
        this.source = source;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    public CommandSourceStack withPermission(int level) {
        return level == permissionLevel ? this : new CommandSourceStack(source, this.level, level, textName, displayName, server, entity);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw ERROR_NOT_PLAYER.create();
    }

    /** Success goes to the source; with allowLogging it is also logged by the server (Mojang informs the operators). */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        // Sent every time in this stub; Minecraft first checks that the source accepts success
        // messages and that the stack is not silent.
        source.sendSystemMessage(text);
        if (allowLogging && source != server) server.sendSystemMessage(Component.literal("[" + textName + ": " + text.getString() + "]"));
    }

    /**
     * Sent plainly, with no red styling and no accepts-failure or silent check, unlike Minecraft.
     */
    public void sendFailure(Component message) { source.sendSystemMessage(message); }
}
