// Stand-in for Tensura's io.github.manasmods.tensura.ability.TensuraSkillInstance: the instance type of Tensura skills.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

public class TensuraSkillInstance extends ManasSkillInstance {
    public TensuraSkillInstance(TensuraSkill skill) { super(skill); }
}
