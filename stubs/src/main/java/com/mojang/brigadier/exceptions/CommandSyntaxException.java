// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a rejected or unknown command.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        // Stack traces are always off in this stub, while Brigadier records them by default.
        super(message.getString(), null, false, false);
        this.message = message;
    }

    public Message getRawMessage() { return message; }
}
