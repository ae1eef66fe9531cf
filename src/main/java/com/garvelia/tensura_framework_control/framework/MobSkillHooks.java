package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class MobSkillHooks {
    private static final EntityEvent.Add ADDED = (entity, level) -> {
        if (entity instanceof class_1309 living && !level.method_8608())
            initialized(living);
        return EventResult.pass();
    };

    private MobSkillHooks() {
    }

    public static void start(MinecraftServer server) {
        EntityEvent.ADD.unregister(ADDED);
        EntityEvent.ADD.register(ADDED);
        for (class_3218 level : server.method_3738()) {
            for (class_1297 entity : level.method_27909()) {
                if (entity instanceof class_1309 living)
                    initialized(living);
            }
        }
    }

    public static void stop() {
        EntityEvent.ADD.unregister(ADDED);
    }

    public static void fresh(class_1297 entity) {
        if (entity instanceof class_1309 owner && !(owner instanceof class_1657) && !owner.method_37908().method_8608())
            ((FrameworkControlMobSkillState) owner).frameworkControl$mobSkills().fresh();
    }

    public static void loadedFromDisk(class_1297 entity) {
        if (entity instanceof class_1309 owner && !(owner instanceof class_1657) && !owner.method_37908().method_8608())
            ((FrameworkControlMobSkillState) owner).frameworkControl$mobSkills().existing();
    }

    public static RaceSkillPolicy snapshot(class_1309 owner) {
        return ((FrameworkControlMobSkillState) owner).frameworkControl$mobSkills().policy();
    }

    public static void initialized(class_1309 owner) {
        if (owner instanceof class_1657 || owner.method_37908().method_8608() || FrameworkControl.server() == null)
            return;
        MobSkillState state = ((FrameworkControlMobSkillState) owner).frameworkControl$mobSkills();
        if (state.initialized())
            return;

        String key = "mob:" + class_7923.field_41177.method_10221(owner.method_5864());
        RaceSkillPolicy policy = FrameworkControl.rules().mobSkillPolicy(key);
        state.capture(policy);
        try {
            var skills = SkillAPI.getSkillsFrom(owner);
            for (ManasSkillInstance skillInstance : List.copyOf(skills.getLearnedSkills())) {
                String skillId = skillInstance.getSkillId().toString();
                boolean remove = skillInstance.getMastery() < 0D
                        ? policy.learnableRemove().contains(skillId)
                        : policy.intrinsicRemove().contains(skillId);
                if (!remove)
                    continue;
                skills.forgetSkill(skillInstance);
                if (skills.getSkill(skillInstance.getSkillId()).isEmpty()) {
                    RaceAPI.getRaceFrom(owner).getRace().ifPresent(race -> {
                        if (race.removeIntrinsicSkill(skillInstance.getSkill())) {
                            race.markDirty();
                            RaceAPI.getRaceFrom(owner).markDirty();
                        }
                    });
                } else {
                    FrameworkControl.warnOnce("mob-remove-cancelled:" + key + "/" + skillId,
                            new IllegalStateException("Native framework listener cancelled fresh-spawn removal"));
                }
            }
            for (String skillId : policy.intrinsicAdd())
                add(owner, skills, skillId, false);
            for (String skillId : policy.learnableAdd())
                add(owner, skills, skillId, true);
        } catch (RuntimeException exception) {
            FrameworkControl.warnOnce("mob-skill-initialization:" + key, exception);
        }
    }

    private static void add(class_1309 owner, Skills skills, String skillId, boolean learnable) {
        class_2960 id = class_2960.method_12829(skillId);
        if (id == null)
            return;
        ManasSkill current = SkillAPI.getSkillRegistry().get(id);
        if (current == null || !id.equals(current.getRegistryName()) || !id.equals(SkillAPI.getSkillRegistry().getId(current))
                || learnable && !(current instanceof TensuraSkill) || skills.getSkill(id).isPresent())
            return;
        ManasSkillInstance instance = learnable
                ? ((TensuraSkill) current).createLearningInstance(owner)
                : current.createDefaultInstance();
        instance.getOrCreateTag().method_10556("NoMagiculeCost", true);
        if (!learnable && instance.canBeToggled(owner))
            instance.setToggled(true);
        if (skills.learnSkill(instance) && !learnable && instance.isToggled())
            instance.onToggleOn(owner);
    }
}
