// Stand-in for Tensura's io.github.manasmods.tensura.storage.ability.IAbility: an entity's ability slots (skill and mode per slot).
package io.github.manasmods.tensura.storage.ability;

import io.github.manasmods.manascore.skill.api.ManasSkill;

public interface IAbility {
    void setAbilitySlot(int slot, ManasSkill skill, int mode);

    boolean isAbilityInActivePreset(ManasSkill skill);

    void removeSkillFromPresets(ManasSkill skill);
}
