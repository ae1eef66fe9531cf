// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: registers literal command trees and runs space-separated input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    // Each word must name a child the source may use; the last node must have an action.
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        // Input is split on single spaces and each word is matched only against literal child
        // names, unlike Brigadier, which parses with a StringReader and also matches argument
        // nodes.
        for (String word : input.split(" ", -1)) {
            CommandNode<S> next = node.getChild(word);
            if (next == null || !next.canUse(source))
                throw (node == root ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).create();
            node = next;
        }
        if (node.getCommand() == null) throw UNKNOWN_COMMAND.create();
        return node.getCommand().run(new CommandContext<>(source));
    }
}
