// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod names, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    /**
     * These block items are plain Items tied to no Block, unlike Minecraft, whose block items are
     * BlockItems that know their block.
     */
    public static final Item AIR = register("air", new Item(new Item.Properties().block()));
    public static final Item STONE_BRICKS = register("stone_bricks", new Item(new Item.Properties().block()));
    public static final Item GRASS_BLOCK = register("grass_block", new Item(new Item.Properties().block()));
    public static final Item CHEST = register("chest", new Item(new Item.Properties().block()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item PAPER = register("paper", new Item(new Item.Properties()));
    public static final Item MAP = register("map", new Item(new Item.Properties()));
    public static final Item ENDER_EYE = register("ender_eye", new Item(new Item.Properties()));

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
