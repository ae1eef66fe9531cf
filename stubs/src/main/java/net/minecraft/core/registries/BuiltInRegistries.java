// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the static registries the mod reads, filled by the content classes.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME));
    public static final Registry<Attribute> ATTRIBUTE = add(new MappedRegistry<>(Registries.ATTRIBUTE));
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = add(new DefaultedMappedRegistry<>("pig", Registries.ENTITY_TYPE));
    public static final DefaultedRegistry<Item> ITEM = add(new DefaultedMappedRegistry<>("air", Registries.ITEM));
    public static final DefaultedRegistry<Block> BLOCK = add(new DefaultedMappedRegistry<>("air", Registries.BLOCK));
    public static final Registry<MobEffect> MOB_EFFECT = add(new MappedRegistry<>(Registries.MOB_EFFECT));

    static {
        // Loading the vanilla content classes registers their entries (Mojang's Bootstrap does the same).
        for (String content : new String[] {"net.minecraft.world.entity.ai.attributes.Attributes", "net.minecraft.world.effect.MobEffects",
                "net.minecraft.world.entity.EntityType", "net.minecraft.world.item.Items", "net.minecraft.world.level.block.Blocks"}) {
            // These registries are never frozen, unlike Minecraft's, which Bootstrap freezes once
            // vanilla content is registered.
            try { Class.forName(content, true, BuiltInRegistries.class.getClassLoader()); }
            catch (ClassNotFoundException absent) { /* content class not part of this stand-in */ }
        }
    }

    private BuiltInRegistries() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <R extends Registry<?>> R add(R registry) {
        Registry.register((Registry) REGISTRY, registry.key().location(), registry);
        return registry;
    }
}
