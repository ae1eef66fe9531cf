// Stand-in for Tensura's io.github.manasmods.tensura.event.TensuraSkillEvents: the skill learning event.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraSkillEvents {
    public static final Event<SkillLearning> SKILL_LEARNING = EventFactory.createEventResult();

    private TensuraSkillEvents() {}

    @FunctionalInterface
    public interface SkillLearning {
        EventResult learn(ManasSkillInstance instance, LivingEntity entity, int mode, int times, Changeable<Double> points);
    }
}
