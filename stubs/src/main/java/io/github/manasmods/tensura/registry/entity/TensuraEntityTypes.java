// Stand-in content: the Tensura skill entities of the stand-in, registered in BuiltInRegistries.ENTITY_TYPE when this class loads.
package io.github.manasmods.tensura.registry.entity;

import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.entity.magic.misc.WarpPortalEntity;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public final class TensuraEntityTypes {
    public static final EntityType<PredatorMistProjectile> PREDATOR_MIST = register("predator_mist", PredatorMistProjectile::new);
    public static final EntityType<ShieldEntity> AURA_SHIELD = register("aura_shield", ShieldEntity::new);
    public static final EntityType<WarpPortalEntity> WARP_PORTAL = register("warp_portal", WarpPortalEntity::new);

    private TensuraEntityTypes() {}

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("tensura", name),
                EntityType.Builder.of(factory, MobCategory.MISC).noSave().build(name));
    }
}
