// Stand-in for Minecraft's net.minecraft.commands.CommandBuildContext: registry access offered to command builders.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

public interface CommandBuildContext extends HolderLookup.Provider {
    static CommandBuildContext simple(HolderLookup.Provider registries) { return new CommandBuildContext() {}; }
}
