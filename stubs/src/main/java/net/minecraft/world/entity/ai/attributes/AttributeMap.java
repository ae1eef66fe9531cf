// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap: an entity's attribute instances, created from its supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;

    public AttributeMap(AttributeSupplier supplier) { this.supplier = supplier; }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        // The change callback does nothing here, whereas the game's map records changed attributes
        // so they can be synced to clients.
        if (instance == null && (instance = supplier.createInstance(changed -> {}, attribute)) != null) attributes.put(attribute, instance);
        return instance;
    }

    public double getValue(Holder<Attribute> attribute) { return require(attribute).getValue(); }
    public double getBaseValue(Holder<Attribute> attribute) { return require(attribute).getBaseValue(); }

    private AttributeInstance require(Holder<Attribute> attribute) {
        AttributeInstance instance = getInstance(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + BuiltInRegistries.ATTRIBUTE.getKey(attribute.value()));
        return instance;
    }

    public ListTag save() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) list.add(instance.save());
        return list;
    }

    public void load(ListTag list) {
        for (Tag entry : list) {
            CompoundTag tag = (CompoundTag) entry;
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
            if (id == null) continue;
            // An id that is not registered is skipped silently here, where the game logs a
            // warning.
            BuiltInRegistries.ATTRIBUTE.getHolder(id).ifPresent(holder -> {
                AttributeInstance instance = getInstance(holder);
                if (instance != null) instance.load(tag);
            });
        }
    }
}
