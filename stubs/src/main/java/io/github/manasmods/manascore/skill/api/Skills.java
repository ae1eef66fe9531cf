// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.Skills: the view of an entity's learned skills.
package io.github.manasmods.manascore.skill.api;

import java.util.Collection;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public interface Skills {
    LivingEntity getOwner();

    Collection<ManasSkillInstance> getLearnedSkills();

    Optional<ManasSkillInstance> getSkill(ResourceLocation id);

    default Optional<ManasSkillInstance> getSkill(ManasSkill skill) {
        ResourceLocation id = skill.getRegistryName();
        return id == null ? Optional.empty() : getSkill(id);
    }

    boolean learnSkill(ManasSkillInstance instance);

    void markDirty();
}
