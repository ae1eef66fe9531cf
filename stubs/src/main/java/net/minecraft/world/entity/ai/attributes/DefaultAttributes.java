// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.DefaultAttributes: which entity types have an attribute supplier.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

public class DefaultAttributes {
    /**
     * Only these four types have suppliers in this stub, so getSupplier gives null for every other
     * living type the game registers.
     */
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>(Map.of(
            EntityType.PLAYER, Player.createAttributes().build(),
            EntityType.ZOMBIE, Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE, 3.0).build(),
            EntityType.SLIME, Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE).build(),
            EntityType.COW, Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 10.0).build()));

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) { return SUPPLIERS.get(type); }

    public static boolean hasSupplier(EntityType<?> type) { return SUPPLIERS.containsKey(type); }
}
