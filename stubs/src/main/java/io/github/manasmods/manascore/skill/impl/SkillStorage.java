// Stand-in for ManasCore's io.github.manasmods.manascore.skill.impl.SkillStorage: the skills one entity has learned.
package io.github.manasmods.manascore.skill.impl;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.api.Skills;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class SkillStorage implements Skills {
    private final LivingEntity owner;
    private final Map<ResourceLocation, ManasSkillInstance> skills = new LinkedHashMap<>();

    public SkillStorage(LivingEntity owner) { this.owner = owner; }

    @Override public LivingEntity getOwner() { return owner; }

    @Override public Collection<ManasSkillInstance> getLearnedSkills() { return List.copyOf(skills.values()); }

    @Override public Optional<ManasSkillInstance> getSkill(ResourceLocation id) { return Optional.ofNullable(skills.get(id)); }

    @Override public boolean learnSkill(ManasSkillInstance instance) { return learnSkill(instance, null); }

    // An already learned skill is not replaced; an UNLOCK_SKILL listener may refuse the new one.
    public boolean learnSkill(ManasSkillInstance instance, MutableComponent message) {
        ResourceLocation id = instance.getSkillId();
        if (id == null || skills.containsKey(id)) return false;
        if (SkillEvents.UNLOCK_SKILL.invoker().unlockSkill(instance, owner, Changeable.of(message)).isFalse()) return false;
        instance.setOwningStorage(this);
        skills.put(id, instance);
        markDirty();
        return true;
    }

    public void forgetSkill(ManasSkill skill) { getSkill(skill).ifPresent(this::forgetSkill); }

    public void forgetSkill(ManasSkillInstance instance) {
        if (skills.remove(instance.getSkillId(), instance)) {
            instance.setOwningStorage(null);
            markDirty();
        }
    }

    /**
     * Empty in this stub, so learning or forgetting a skill, and any instance change passed up
     * through its owning storage, flags nothing for syncing, unlike ManasCore, where a dirty
     * storage is sent to clients on a later sync.
     */
    @Override public void markDirty() {}

    // Activation through a key: listeners of SKILL_ACTIVATION may refuse it.
    public boolean startHoldSkill(ManasSkillInstance instance, int keyNumber, int mode) {
        Changeable<ManasSkillInstance> skill = Changeable.of(instance);
        if (SkillEvents.SKILL_ACTIVATION.invoker().activateSkill(skill, owner, keyNumber, mode).isFalse()) return false;
        skill.get().onPressed(owner, keyNumber, mode);
        return true;
    }

    // One countdown step: every running cooldown goes down by one.
    private static void checkSkillTimers(LivingEntity entity, Skills storage) {
        for (ManasSkillInstance instance : storage.getLearnedSkills()) {
            for (int mode = 0; mode < instance.getCooldownList().size(); mode++) {
                if (instance.getCoolDown(mode) > 0) instance.decreaseCoolDown(1, mode);
            }
        }
    }
}
