// Stand-in for Minecraft's net.minecraft.world.level.block.Block: a block type with its render shape; its item is the item of the same id.
package net.minecraft.world.level.block;

import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block implements ItemLike {
    private final RenderShape renderShape;
    private final boolean air;
    private final StateDefinition<Block, BlockState> stateDefinition = new StateDefinition<>(Map.of());
    private final BlockState defaultState = new BlockState(this, Map.of());

    public Block(RenderShape renderShape, boolean air) {
        this.renderShape = renderShape;
        this.air = air;
    }

    public BlockState defaultBlockState() { return defaultState; }
    public StateDefinition<Block, BlockState> getStateDefinition() { return stateDefinition; }
    public RenderShape getRenderShape() { return renderShape; }
    public boolean isAir() { return air; }
    public MutableComponent getName() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }
    /**
     * Looks the item up by the block's own id, while Minecraft returns the item mapped to this
     * block, which can have another id or be air.
     */
    @Override public Item asItem() { return BuiltInRegistries.ITEM.get(BuiltInRegistries.BLOCK.getKey(this)); }
    @Override public String toString() { return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}"; }
}
