// Stand-in for Tensura's io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile: Predator's mist, which devours what it kills.
package io.github.manasmods.tensura.entity.magic.beam;

import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class PredatorMistProjectile extends TensuraProjectile {
    private ManasSkillInstance skill;

    public PredatorMistProjectile(EntityType<?> type, Level level) { super(type, level); }

    public void setSkill(ManasSkillInstance skill) { this.skill = skill; }

    // Records the species and stores the target's Magicule in the stomach; a target is devoured once.
    private void devourTarget(LivingEntity target, LivingEntity owner) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        if (skill == null || existence.isSkippingEPDrop()) return;
        existence.setSkippingEPDrop(true);
        CompoundTag tag = skill.getOrCreateTag();
        CompoundTag species = tag.getCompound("predationList");
        species.putBoolean(EntityType.getKey(target.getType()).toString(), true);
        tag.put("predationList", species);
        tag.putDouble("MpStomach", tag.getDouble("MpStomach") + target.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        skill.markDirty();
    }

    private boolean hitEntity(Entity entity, EntityEvents.ProjectileHitResult result) {
        if (!(entity instanceof LivingEntity target) || !(getOwner() instanceof LivingEntity owner)) return false;
        target.setHealth(target.getHealth() - getDamage());
        if (!target.isAlive()) devourTarget(target, owner);
        return true;
    }
}
