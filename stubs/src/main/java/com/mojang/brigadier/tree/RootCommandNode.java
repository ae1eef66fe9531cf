// Stand-in for Brigadier's com.mojang.brigadier.tree.RootCommandNode: the unnamed root of a command tree.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() { super(null, source -> true); }

    @Override public String getName() { return ""; }
}
