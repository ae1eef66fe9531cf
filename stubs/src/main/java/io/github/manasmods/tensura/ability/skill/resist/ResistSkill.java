// Stand-in for Tensura's io.github.manasmods.tensura.ability.skill.resist.ResistSkill: a resistance learned by its own point tier.
package io.github.manasmods.tensura.ability.skill.resist;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import net.minecraft.world.entity.LivingEntity;

public class ResistSkill extends Skill {
    private final int learningPointRequirement;

    public ResistSkill(int learningPointRequirement) {
        super(1, 0, 0, 100);
        this.learningPointRequirement = learningPointRequirement;
    }

    public int getLearningPointRequirement() { return learningPointRequirement; }

    // Resistances gain exactly the points given, without the learning event.
    @Override
    public boolean addLearnPoint(ManasSkillInstance instance, LivingEntity entity, int mode, double points) {
        if (instance.getMastery() >= 0) return false;
        instance.setMastery(Math.min(0, instance.getMastery() + points));
        return true;
    }
}
