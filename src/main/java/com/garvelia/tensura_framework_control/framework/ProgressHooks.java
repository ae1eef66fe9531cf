/*
 * Keeps one per-instance flag recording that a skill's mastery reward was given, and another
 * saying the instance has been checked once. migrate imports legacy tag data, then on its first
 * pass marks instances already at or above native maximum mastery as rewarded. preserveRewards
 * runs migrate over every learned skill of every living entity on the server.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.compat.LegacyIdentity;
import com.garvelia.tensura_framework_control.validation.MasteryRewardSmoke;
import com.garvelia.tensura_framework_control.validation.RuntimeSmoke;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ProgressHooks {
    public static final String REWARDED = "tensura_framework_control_mastery_rewarded";
    private static final String TRACKED = "tensura_framework_control_reward_tracking";

    private ProgressHooks() {}

    public static boolean rewardAllowed(ManasSkillInstance instance) {
        // A missing tag and a missing flag both count as not yet rewarded.
        return instance.getTag() == null
                || !instance.getTag().getBoolean(REWARDED);
    }

    public static void markRewarded(ManasSkillInstance instance) {
        // The smoke observers run only when this JVM system property is set to true.
        if (Boolean.getBoolean("tensura_framework_control.smoke")) {
            RuntimeSmoke.rewardObserved(instance);
            MasteryRewardSmoke.rewardObserved(instance);
        }
        instance.getOrCreateTag().putBoolean(REWARDED, true);
        instance.markDirty();
    }

    public static void track(ManasSkillInstance instance) {
        instance.getOrCreateTag().putBoolean(TRACKED, true);
        instance.markDirty();
    }

    public static void migrate(ManasSkillInstance instance) {
        if (instance.getTag() != null && LegacyIdentity
                .importSkillTag(instance.getTag())) {
            instance.markDirty();
        }
        if (instance.getTag() != null && instance.getTag().getBoolean(TRACKED))return;
        // Reads the skill's own maximum, bypassing any configured mastery override.
        int nativeMax = FrameworkHooks.nativeMastery(instance.getSkill());
        if (nativeMax > 0 && instance.getMastery() >= nativeMax) markRewarded(instance);
        // Tracking after the check makes migrate skip this instance on later calls.
        track(instance);
    }

    public static void preserveRewards(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (!(entity instanceof LivingEntity living)) continue;
                try {
                    for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(living)
                            .getLearnedSkills()) {
                        migrate(instance);
                    }
                } catch (RuntimeException failure) {
                    FrameworkControl.warnOnce(
                            "reward-ledger:" + living.getType(), failure);
                }
            }
        }
    }
}
