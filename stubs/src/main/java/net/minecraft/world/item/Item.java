// Stand-in for Minecraft's net.minecraft.world.item.Item: an item type with its registry-derived description id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Properties properties;
    private String descriptionId;

    public Item(Properties properties) { this.properties = properties; }

    @Override public Item asItem() { return this; }
    public ItemStack getDefaultInstance() { return new ItemStack(this); }
    public int getDefaultMaxStackSize() { return properties.maxStackSize; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = (properties.block ? "block." : "item.") + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }

    public static class Properties {
        boolean block;
        int maxStackSize = 64;

        Properties block() { block = true; return this; }
        public Properties stacksTo(int size) { maxStackSize = size; return this; }
    }
}
