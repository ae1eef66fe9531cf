// Stand-in content: the Tensura items of the stand-in, registered in BuiltInRegistries.ITEM when this class loads.
package io.github.manasmods.tensura.registry.item;

import io.github.manasmods.tensura.item.misc.BattlewillManualItem;
import io.github.manasmods.tensura.item.misc.MagicTomeItem;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class TensuraItems {
    public static final Item MAGIC_TOME = register("magic_tome", new MagicTomeItem(new Item.Properties()));
    public static final Item BATTLEWILL_MANUAL = register("battlewill_manual", new BattlewillManualItem(new Item.Properties()));

    private TensuraItems() {}

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", name), item);
    }
}
