// Stand-in for Tensura's io.github.manasmods.tensura.item.misc.BattlewillManualItem: a book that starts learning a Battlewill art.
package io.github.manasmods.tensura.item.misc;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

public class BattlewillManualItem extends Item {
    public BattlewillManualItem(Properties properties) { super(properties); }

    private boolean canLearnSkill(LivingEntity entity, ManasSkill skill) {
        if (!(skill instanceof Battlewill art) || SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent()) return false;
        TensuraSkillInstance instance = new TensuraSkillInstance(art);
        instance.setMastery(art.getAcquirementMastery(entity));
        return SkillHelper.learnSkill(entity, instance, -1, null);
    }
}
