// Stand-in for Minecraft's net.minecraft.core.HolderLookup: access to registries by key.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
