/*
 * Decides, per skill class, whether learning-point behavior is inherited unchanged from
 * TensuraSkill, computing the answer once per class by reflection and caching it in a ClassValue.
 * gain requires addLearnPoint and learnMode to be declared by TensuraSkill. threshold additionally
 * requires the same of getAcquirementMastery and getLearningPointRequirement.
 */
package com.garvelia.tensura_framework_control.framework;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.world.entity.LivingEntity;

public final class SkillLearningSupport {
    private record Capabilities(boolean threshold, boolean gain) {}
    private static final ClassValue<Capabilities> CAPABILITIES = new ClassValue<>() {
        @Override
        protected Capabilities computeValue(Class<?> type) {
            try {
                // getMethod resolves the public method the class actually exposes, so a declaring
                // class other than TensuraSkill means a subclass overrides it.
                boolean gain = type.getMethod("addLearnPoint", ManasSkillInstance.class,
                        LivingEntity.class, int.class, double.class)
                        .getDeclaringClass() == TensuraSkill.class
                        && type.getMethod("learnMode", ManasSkillInstance.class,
                        LivingEntity.class, int.class, double.class, boolean.class)
                        .getDeclaringClass() == TensuraSkill.class;
                boolean threshold = gain && type.getMethod("getAcquirementMastery", LivingEntity.class)
                        .getDeclaringClass() == TensuraSkill.class
                        && type.getMethod("getLearningPointRequirement", ManasSkillInstance.class,
                        LivingEntity.class, int.class).getDeclaringClass() == TensuraSkill.class;
                return new Capabilities(threshold, gain);
            } catch (ReflectiveOperationException unsupported) {
                return new Capabilities(false, false);
            }
        }
    };

    private SkillLearningSupport() {}

    public static boolean threshold(ManasSkill skill) {
        // Skills that are not TensuraSkill are rejected before the cache is consulted.
        return skill instanceof TensuraSkill && CAPABILITIES.get(skill.getClass()).threshold();
    }

    public static boolean gain(ManasSkill skill) {
        return skill instanceof TensuraSkill && CAPABILITIES.get(skill.getClass()).gain();
    }
}
