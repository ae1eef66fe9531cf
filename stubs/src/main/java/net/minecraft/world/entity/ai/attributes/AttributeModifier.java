// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeModifier: an id, an amount and an operation, saved as NBT.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public boolean is(ResourceLocation id) { return id.equals(this.id); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id.toString());
        tag.putDouble("amount", amount);
        tag.putString("operation", operation.getSerializedName());
        return tag;
    }

    /** Null when the tag does not hold a valid modifier. */
    public static AttributeModifier load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        Operation operation = null;
        for (Operation candidate : Operation.values()) if (candidate.name.equals(tag.getString("operation"))) operation = candidate;
        return id == null || operation == null || !tag.contains("amount", 99) ? null : new AttributeModifier(id, tag.getDouble("amount"), operation);
    }

    public enum Operation {
        ADD_VALUE("add_value", 0), ADD_MULTIPLIED_BASE("add_multiplied_base", 1), ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);

        private final String name;
        private final int id;

        Operation(String name, int id) { this.name = name; this.id = id; }
        public int id() { return id; }
        public String getSerializedName() { return name; }
    }
}
