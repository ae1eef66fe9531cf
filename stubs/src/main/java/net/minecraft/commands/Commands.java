// Stand-in for Minecraft's net.minecraft.commands.Commands: the server's Brigadier dispatcher; building it fires Architectury's command registration.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import dev.architectury.event.events.common.CommandRegistrationEvent;

public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Only Architectury listeners add commands here; Minecraft's constructor also registers every
     * built-in command.
     */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        CommandRegistrationEvent.EVENT.invoker().register(dispatcher, context, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public enum CommandSelection { ALL, DEDICATED, INTEGRATED }
}
