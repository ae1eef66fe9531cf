/*
 * Wraps two ManasRaceInstance queries. getIntrinsicSkills always computes the native list first
 * and lets RaceSkillHooks.intrinsic return the final list. isIntrinsicSkill asks
 * RaceSkillHooks.intrinsicDecision first and falls back to the native check only when that returns
 * null.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.RaceSkillHooks;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Applies the configured intrinsic skill list and classification on top of the native
 * race results.
 */
@Mixin(value = ManasRaceInstance.class, remap = false)
public abstract class RaceSkillInstanceMixin {
    @WrapMethod(method = "getIntrinsicSkills")
    private List<ManasSkill> frameworkControl$intrinsic(LivingEntity owner, Operation<List<ManasSkill>> original) {
        // The hook receives the native list as input and its return value is what callers see.
        return RaceSkillHooks.intrinsic((ManasRaceInstance) (Object) this, owner, original.call(owner));
    }

    @WrapMethod(method = "isIntrinsicSkill")
    private boolean frameworkControl$classification(LivingEntity owner, ManasSkill skill, Operation<Boolean> original) {
        Boolean configured = RaceSkillHooks.intrinsicDecision((ManasRaceInstance) (Object) this, skill);
        // A null decision means no configured answer. A true or false skips the native check
        // entirely; for example, a configured false hides a skill the race natively treats as
        // intrinsic.
        return configured == null ? original.call(owner, skill) : configured;
    }
}
