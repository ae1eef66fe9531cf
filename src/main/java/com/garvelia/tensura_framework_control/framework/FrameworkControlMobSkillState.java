package com.garvelia.tensura_framework_control.framework;

/** The mob skill roster state added to every LivingEntity by MobSkillEntityMixin. */
public interface FrameworkControlMobSkillState {
    MobSkillState frameworkControl$mobSkills();
}
