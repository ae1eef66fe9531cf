// Stand-in for Tensura's io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill: taking over a body's stats and skills.
package io.github.manasmods.tensura.ability.skill.intrinsic;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public final class PossessionSkill {
    private PossessionSkill() {}

    // Higher race modifiers, higher maximum EP (up to the limits) and missing skills pass to the target.
    public static void copyStatsAndSkills(LivingEntity source, LivingEntity target, double maxAura, double maxMagicule) {
        RaceAPI.getRaceFrom(source).getRace().ifPresent(race -> {
            for (Map.Entry<Holder<Attribute>, ManasRace.AttributeTemplate> entry : race.getRace().getAttributeModifiers().entrySet()) {
                AttributeInstance from = source.getAttribute(entry.getKey()), to = target.getAttribute(entry.getKey());
                AttributeModifier modifier = from == null ? null : from.getModifier(entry.getValue().id());
                if (modifier == null || to == null) continue;
                AttributeModifier current = to.getModifier(modifier.id());
                if (current != null && current.amount() >= modifier.amount()) continue;
                to.removeModifier(modifier.id());
                to.addPermanentModifier(modifier);
            }
        });
        for (Holder<Attribute> holder : List.of(TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_MAGICULE)) {
            AttributeInstance from = source.getAttribute(holder), to = target.getAttribute(holder);
            double limit = holder == TensuraAttributes.MAX_AURA ? maxAura : maxMagicule;
            if (from != null && to != null && from.getBaseValue() > to.getBaseValue()) to.setBaseValue(Math.min(limit, from.getBaseValue()));
        }
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(source).getLearnedSkills()) {
            if (SkillAPI.getSkillsFrom(target).getSkill(instance.getSkill()).isEmpty()) SkillAPI.getSkillsFrom(target).learnSkill(instance.copy());
        }
    }
}
