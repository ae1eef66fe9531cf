// Stand-in for Tensura's io.github.manasmods.tensura.util.EnergyHelper: paying Aura/Magicule from an entity's existence, and EP gain on kills.
package io.github.manasmods.tensura.util;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class EnergyHelper {
    private EnergyHelper() {}

    public static boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return isOutOfEnergy(entity, instance, mode, 1.0F);
    }

    public static boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode, float multiplier) {
        return instance.getSkill() instanceof TensuraSkill skill && skill.isOutOfEnergy(entity, instance, mode, multiplier);
    }

    // Pays both amounts, or nothing when either is missing; infinite materials pay nothing.
    public static boolean isOutOfEnergy(LivingEntity entity, double aura, double magicule) {
        if (entity.hasInfiniteMaterials()) return false;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        if (existence.getAura() < aura || existence.getMagicule() < magicule) return true;
        existence.setAura(existence.getAura() - aura);
        existence.setMagicule(existence.getMagicule() - magicule);
        existence.markDirty();
        return false;
    }

    // Spends what Magicule there is and returns the part that could not be paid.
    public static double isOutOfMagiculeConsuming(LivingEntity entity, double magicule) {
        if (entity.hasInfiniteMaterials()) return 0.0;
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        double paid = Math.min(existence.getMagicule(), magicule);
        existence.setMagicule(existence.getMagicule() - paid);
        existence.markDirty();
        return magicule - paid;
    }

    // The target's EP (its maximum Aura and Magicule); a target whose EP was taken gives nothing.
    public static double getEPGain(LivingEntity target, Player killer, boolean applyGameRule) {
        if (TensuraStorages.getExistenceFrom(target).isSkippingEPDrop()) return 0.0;
        return target.getAttributeValue(TensuraAttributes.MAX_AURA) + target.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
    }
}
