/*
 * Applies a per-entity-type skill policy to non-player living entities on the server, at most once
 * per entity. Entities reach initialized through the ADD event as they join a level, and through a
 * sweep of every loaded entity when start runs. fresh and loadedFromDisk set the per-entity
 * MobSkillState so that only new spawns get the policy, while entities read from disk are marked
 * done. initialized records the policy in that state, removes learned skills the policy lists for
 * removal, then adds the listed intrinsic and learnable skills.
 */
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

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;

public final class MobSkillHooks {
    /**
     * The listener is kept in one constant so that unregister in start and stop removes the same
     * instance that was registered.
     */
    private static final EntityEvent.Add ADDED = (entity, level) -> {
        if (entity instanceof LivingEntity living && !level.isClientSide())
            initialized(living);
        return EventResult.pass();
    };

    private MobSkillHooks() {
    }

    public static void start(MinecraftServer server) {
        // Unregistering first stops a repeated start from registering the listener twice.
        EntityEvent.ADD.unregister(ADDED);
        EntityEvent.ADD.register(ADDED);
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof LivingEntity living)
                    initialized(living);
            }
        }
    }

    public static void stop() {
        EntityEvent.ADD.unregister(ADDED);
    }

    public static void fresh(Entity entity) {
        // Resets the state only for an entity not yet captured or loaded; MobSkillState.fresh does
        // nothing after that.
        if (entity instanceof LivingEntity owner && !(owner instanceof Player) && !owner.level().isClientSide())
            ((FrameworkControlMobSkillState) owner).frameworkControl$mobSkills().fresh();
    }

    public static void loadedFromDisk(Entity entity) {
        if (entity instanceof LivingEntity owner && !(owner instanceof Player) && !owner.level().isClientSide())
            ((FrameworkControlMobSkillState) owner).frameworkControl$mobSkills().existing();
    }

    public static RaceSkillPolicy snapshot(LivingEntity owner) {
        return ((FrameworkControlMobSkillState) owner).frameworkControl$mobSkills().policy();
    }

    public static void initialized(LivingEntity owner) {
        if (owner instanceof Player || owner.level().isClientSide() || FrameworkControl.server() == null)
            return;
        MobSkillState state = ((FrameworkControlMobSkillState) owner).frameworkControl$mobSkills();
        // After capture or a disk load the flag is set, so later ADD events for the same entity
        // return here.
        if (state.initialized())
            return;

        // The key is "mob:" followed by the entity type's registry id, for example
        // "mob:minecraft:zombie".
        String key = "mob:" + BuiltInRegistries.ENTITY_TYPE.getKey(owner.getType());
        RaceSkillPolicy policy = FrameworkControl.rules().mobSkillPolicy(key);
        // The capture happens before any skill change, so the entity stays marked as initialized
        // even if the edits below throw.
        state.capture(policy);
        try {
            var skills = SkillAPI.getSkillsFrom(owner);
            // Iterates over a copy because forgetSkill changes the learned collection during the
            // loop.
            for (ManasSkillInstance skillInstance : List.copyOf(skills.getLearnedSkills())) {
                String skillId = skillInstance.getSkillId().toString();
                // Negative mastery picks the learnable removal list, and zero or more picks the
                // intrinsic list; mastery -1.0, for example, is checked against learnableRemove.
                boolean remove = skillInstance.getMastery() < 0D
                        ? policy.learnableRemove().contains(skillId)
                        : policy.intrinsicRemove().contains(skillId);
                if (!remove)
                    continue;
                skills.forgetSkill(skillInstance);
                // An empty lookup means the skill was really forgotten, so it is also dropped from
                // the race's intrinsic skills, and both race objects are marked dirty only when
                // the race had it.
                if (skills.getSkill(skillInstance.getSkillId()).isEmpty()) {
                    RaceAPI.getRaceFrom(owner).getRace().ifPresent(race -> {
                        if (race.removeIntrinsicSkill(skillInstance.getSkill())) {
                            race.markDirty();
                            RaceAPI.getRaceFrom(owner).markDirty();
                        }
                    });
                } else {
                    // The skill is still present, so a listener blocked the removal; one warning
                    // is logged per type and skill.
                    FrameworkControl.warnOnce("mob-remove-cancelled:" + key + "/" + skillId,
                            new IllegalStateException("Native framework listener cancelled fresh-spawn removal"));
                }
            }
            // Intrinsic adds run first, and add skips skills already held, so an id in both add
            // lists ends up intrinsic.
            for (String skillId : policy.intrinsicAdd())
                add(owner, skills, skillId, false);
            for (String skillId : policy.learnableAdd())
                add(owner, skills, skillId, true);
        } catch (RuntimeException exception) {
            // A failure stops the remaining edits for this entity and is logged once per entity
            // type; the state is already initialized, so there is no retry.
            FrameworkControl.warnOnce("mob-skill-initialization:" + key, exception);
        }
    }

    /**
     * Grants one skill from its id string and returns early for an unparseable id, an id whose
     * registry entry has a different name, a learnable request for a non-TensuraSkill, or a skill
     * already held.
     */
    private static void add(LivingEntity owner, Skills skills, String skillId, boolean learnable) {
        ResourceLocation id = ResourceLocation.tryParse(skillId);
        if (id == null)
            return;
        ManasSkill current = SkillAPI.getSkillRegistry().get(id);
        // Both the skill's own registry name and the id the registry reports for it must equal the
        // parsed id.
        if (current == null || !id.equals(current.getRegistryName()) || !id.equals(SkillAPI.getSkillRegistry().getId(current))
                || learnable && !(current instanceof TensuraSkill) || skills.getSkill(id).isPresent())
            return;
        ManasSkillInstance instance = learnable
                ? ((TensuraSkill) current).createLearningInstance(owner)
                : current.createDefaultInstance();
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        if (!learnable && instance.canBeToggled(owner))
            instance.setToggled(true);
        // onToggleOn runs only when learnSkill reports success and the intrinsic instance was
        // switched on above.
        if (skills.learnSkill(instance) && !learnable && instance.isToggled())
            instance.onToggleOn(owner);
    }
}
