// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState: a block with property values; its shape and flags come from the block.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public class BlockState {
    private static final FluidState NO_FLUID = new FluidState(true);
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() { return block; }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Map<Property<?>, Comparable<?>> changed = new HashMap<>(values);
        changed.put(property, value);
        return new BlockState(block, changed);
    }

    /**
     * Gives back the same state, while Minecraft lets the block turn its facing properties.
     */
    public BlockState rotate(Rotation rotation) { return this; }
    public boolean isAir() { return block.isAir(); }
    public RenderShape getRenderShape() { return block.getRenderShape(); }
    public boolean hasBlockEntity() { return block.getRenderShape() == RenderShape.ENTITYBLOCK_ANIMATED; }
    /**
     * Always reports no fluid, while Minecraft gives the fluid of liquid or waterlogged states.
     */
    public FluidState getFluidState() { return NO_FLUID; }
    public boolean canOcclude() { return !block.isAir() && block.getRenderShape() == RenderShape.MODEL; }

    @Override public boolean equals(Object other) { return other instanceof BlockState state && state.block == block && state.values.equals(values); }
    @Override public int hashCode() { return 31 * block.hashCode() + values.hashCode(); }
}
