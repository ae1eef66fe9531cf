// Stand-in for Tensura's io.github.manasmods.tensura.ability.subclass.IAbilityCreator: a skill that creates skills through a menu.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.server.level.ServerPlayer;

public interface IAbilityCreator {
    int getCreationCooldown(ManasSkillInstance instance, ServerPlayer player);
}
