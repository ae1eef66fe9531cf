// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState: the fluid in a block (only "none" here).
package net.minecraft.world.level.material;

public final class FluidState {
    private final boolean empty;

    public FluidState(boolean empty) { this.empty = empty; }

    public boolean isEmpty() { return empty; }
}
