// Stand-in for Tensura's io.github.manasmods.tensura.handler.AbilityHandler: the ability listeners (activation checks, fresh-entity EP, learning failure).
package io.github.manasmods.tensura.handler;

import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.config.ability.AbilityConfig;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

public final class AbilityHandler {
    private AbilityHandler() {}

    // Registered once, when TensuraSkill loads. The fifth lambda is lambda$init$4 (learning failure).
    public static void init() {
        SkillEvents.UNLOCK_SKILL.register((instance, entity, message) ->
                SkillAPI.getSkillRegistry().getId(instance.getSkill()) == null ? EventResult.interruptFalse() : EventResult.pass());
        SkillEvents.SKILL_ACTIVATION.register((skill, owner, keyNumber, mode) ->
                mode < 0 || mode >= skill.get().getModes() ? EventResult.interruptFalse() : EventResult.pass());
        SkillEvents.SKILL_ACTIVATION.register((skill, owner, keyNumber, mode) ->
                skill.get().getCoolDown(mode) > 0 ? EventResult.interruptFalse() : EventResult.pass());
        TensuraEntityEvents.ADD_FRESH.register((entity, level) -> {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            existence.setAura(entity.getAttributeValue(TensuraAttributes.MAX_AURA));
            existence.setMagicule(entity.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
            existence.markDirty();
            return EventResult.pass();
        });
        // A skill still being learned (negative mastery) cannot be activated; the attempt may fail
        // with a penalty that never takes mastery below minus the learning requirement.
        SkillEvents.SKILL_ACTIVATION.register((skill, owner, keyNumber, mode) -> {
            ManasSkillInstance instance = skill.get();
            if (instance.getMastery() >= 0 || !(instance.getSkill() instanceof TensuraSkill)) return EventResult.pass();
            AbilityConfig.Learning learning = TensuraSkill.BASE_CONFIG.Learning;
            if (owner.getRandom().nextDouble() < learning.failingPenaltyChance) {
                int span = Math.max(0, learning.failingPenaltyMax - learning.failingPenaltyMin);
                int penalty = learning.failingPenaltyMin + (span == 0 ? 0 : owner.getRandom().nextInt(span + 1));
                int required = TensuraSkill.BASE_CONFIG.Learning.learningPointRequirement;
                instance.setMastery(Math.max(-required, instance.getMastery() - penalty));
            }
            return EventResult.interruptFalse();
        });
    }
}
