/*
 * Intercepts the call that setRace makes to learnIntrinsicSkills on the new race instance. The
 * call is handed to RaceSkillHooks.change together with a callback that performs the native grant,
 * so RaceSkillHooks decides whether and when the native skills are learned.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.garvelia.tensura_framework_control.framework.RaceSkillHooks;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.impl.RaceStorage;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;

/**
 * Routes the native intrinsic skill grant on race change through RaceSkillHooks.
 */
@Mixin(value = RaceStorage.class, remap = false)
public abstract class RaceSkillGrantMixin {
    @Desc(
            id = "framework_control_native_race_grant",
            value = "learnIntrinsicSkills",
            owner = ManasRaceInstance.class,
            ret = void.class,
            args = LivingEntity.class
    )
    @WrapOperation(method = "setRace", at = @At(value = "INVOKE", target = "@Desc(framework_control_native_race_grant)"))
    private void frameworkControl$grant(ManasRaceInstance race, LivingEntity owner, Operation<Void> original) {
        // The lambda runs the native learnIntrinsicSkills with the same race and owner only if
        // RaceSkillHooks invokes it; otherwise setRace grants no native intrinsic skills at this
        // point.
        RaceSkillHooks.change(race, owner, () -> original.call(race, owner));
    }
}
