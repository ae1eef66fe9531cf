// Stand-in for Tensura's io.github.manasmods.tensura.handler.DeathHandler: EP gained by a killer.
package io.github.manasmods.tensura.handler;

import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public final class DeathHandler {
    private DeathHandler() {}

    // The gain is split evenly between the killer's maximum Aura and Magicule.
    public static void gainEPEntity(Player player, LivingEntity target, double gain) {
        if (gain <= 0) return;
        for (var holder : java.util.List.of(TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_MAGICULE)) {
            AttributeInstance attribute = player.getAttribute(holder);
            if (attribute != null) attribute.setBaseValue(attribute.getBaseValue() + gain / 2);
        }
    }
}
