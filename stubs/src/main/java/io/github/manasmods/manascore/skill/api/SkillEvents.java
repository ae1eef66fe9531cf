// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.SkillEvents: skill events as Architectury events.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.LivingEntity;

public final class SkillEvents {
    public static final Event<UnlockSkill> UNLOCK_SKILL = EventFactory.createEventResult();
    public static final Event<SkillMastery> SKILL_MASTERY = EventFactory.createEventResult();
    public static final Event<SkillActivation> SKILL_ACTIVATION = EventFactory.createEventResult();

    private SkillEvents() {}

    @FunctionalInterface
    public interface UnlockSkill {
        EventResult unlockSkill(ManasSkillInstance instance, LivingEntity owner, Changeable<MutableComponent> message);
    }

    @FunctionalInterface
    public interface SkillMastery {
        EventResult mastery(ManasSkillInstance instance, LivingEntity owner, Changeable<Double> gain);
    }

    @FunctionalInterface
    public interface SkillActivation {
        EventResult activateSkill(Changeable<ManasSkillInstance> skill, LivingEntity owner, int keyNumber, int mode);
    }
}
