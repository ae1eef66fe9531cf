// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the few blocks of the stand-in, registered on load.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Blocks {
    public static final Block AIR = register("air", new Block(RenderShape.INVISIBLE, true));
    public static final Block STONE = register("stone", new Block(RenderShape.MODEL, false));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(RenderShape.MODEL, false));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(RenderShape.MODEL, false));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(RenderShape.MODEL, false));
    public static final Block CHEST = register("chest", new Block(RenderShape.ENTITYBLOCK_ANIMATED, false));

    private static Block register(String id, Block block) { return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block); }
}
