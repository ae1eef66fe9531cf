// Stand-in for Tensura's io.github.manasmods.tensura.data.TensuraItemTags: Tensura's item tag keys.
package io.github.manasmods.tensura.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class TensuraItemTags {
    public static final TagKey<Item> SPELL_CAST_WEAPONS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("tensura", "spell_cast_weapons"));

    private TensuraItemTags() {}
}
