// Stand-in for Tensura's io.github.manasmods.tensura.registry.attribute.TensuraAttributes: the energy attributes, registered in BuiltInRegistries.ATTRIBUTE.
package io.github.manasmods.tensura.registry.attribute;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;

public final class TensuraAttributes {
    public static final Holder<Attribute> MAX_AURA = register("max_aura", 100.0, 0.0, 1.0E12);
    public static final Holder<Attribute> MAX_MAGICULE = register("max_magicule", 100.0, 0.0, 1.0E12);
    public static final Holder<Attribute> AURA_GAIN = register("aura_gain", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> MAGICULE_GAIN = register("magicule_gain", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> ABILITY_LEARNING_GAIN = register("ability_learning_gain", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> MAGIC_COST_MULTIPLIER = register("magic_cost_multiplier", 1.0, 0.0, 1024.0);

    private TensuraAttributes() {}

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        return Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, ResourceLocation.fromNamespaceAndPath("tensura", name),
                new RangedAttribute("tensura.attribute." + name, defaultValue, min, max));
    }
}
