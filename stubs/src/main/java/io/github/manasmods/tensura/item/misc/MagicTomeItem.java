// Stand-in for Tensura's io.github.manasmods.tensura.item.misc.MagicTomeItem: a book that starts learning a Magic.
package io.github.manasmods.tensura.item.misc;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.magic.Magic;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public class MagicTomeItem extends Item {
    public MagicTomeItem(Properties properties) { super(properties); }

    private boolean canLearnSkill(LivingEntity entity, ManasSkill skill) {
        if (!(skill instanceof Magic magic) || SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent()) return false;
        TensuraSkillInstance instance = new TensuraSkillInstance(magic);
        instance.setMastery(magic.getAcquirementMastery(entity));
        return SkillHelper.learnSkill(entity, instance, -1, null);
    }
}
