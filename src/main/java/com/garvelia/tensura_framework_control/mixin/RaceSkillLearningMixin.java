/*
 * Wraps the call that TensuraRace.gainIntrinsicLearnable makes to getIntrinsicLearnable, so the
 * list of skills a race can learn passes through RaceSkillHooks.learnable before the race acts on
 * it. The original lookup still runs first, and its list is handed to the hook along with the race
 * instance and entity.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.garvelia.tensura_framework_control.framework.RaceSkillHooks;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.TensuraRace;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Desc;

@Mixin(value = TensuraRace.class, remap = false)
public abstract class RaceSkillLearningMixin {
    @WrapOperation(method = "gainIntrinsicLearnable", at = @At(
            value = "INVOKE",
            target = "@Desc(framework_control_native_learning_list)"
    ))
    @Desc(value = "getIntrinsicLearnable",
            owner = TensuraRace.class,
            args = {ManasRaceInstance.class, LivingEntity.class},
            ret = List.class, id = "framework_control_native_learning_list")
    private List<TensuraSkill> frameworkControl$learning(
            TensuraRace race, ManasRaceInstance instance, LivingEntity livingEntity,
            Operation<List<TensuraSkill>> original
    ) {
        // original.call runs the unmodified lookup, or the next wrapper in the chain, and whatever
        // list the hook returns is used by the rest of gainIntrinsicLearnable.
        return RaceSkillHooks.learnable(instance, livingEntity, original.call(race, instance, livingEntity));
    }
}
