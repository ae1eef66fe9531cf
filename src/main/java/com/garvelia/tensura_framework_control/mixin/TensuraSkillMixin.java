/*
 * Adjusts how TensuraSkill counts learning and mastery progress. On the server, LearningProgress
 * is told when a learning instance is created, is prepared before each addLearnPoint call, and is
 * told of a commit only when that call returns true. In addMasteryPoint, the second isMastered
 * result is gated by ProgressHooks.rewardAllowed, and the maximum mastery read there goes through
 * FrameworkHooks.maxMastery. A learning override from FrameworkHooks replaces both the acquirement
 * mastery and the learning point requirement.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.LearningProgress;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraSkill.class, remap = false)
public abstract class TensuraSkillMixin {
    @Inject(method = "createLearningInstance", at = @At("RETURN"))
    private void frameworkControl$learningBaseline(LivingEntity entity, CallbackInfoReturnable<TensuraSkillInstance> cir) {
        // Runs at RETURN so LearningProgress receives the instance the method just built.
        if (!entity.level().isClientSide) LearningProgress.created(cir.getReturnValue());
    }

    @Inject(method = "addLearnPoint*", at = @At("HEAD"))
    private void frameworkControl$rebase(
            CallbackInfoReturnable<Boolean> cir, @Local(argsOnly = true) ManasSkillInstance skill,
            @Local(argsOnly = true) LivingEntity entity
    ) {
        // At HEAD, before any point is added, so that prepare sees the instance as it stood before
        // this call.
        if (!entity.level().isClientSide) LearningProgress.prepare(skill);
    }

    @Inject(method = "addLearnPoint*", at = @At("RETURN"))
    private void frameworkControl$learningCommit(
            CallbackInfoReturnable<Boolean> cir, @Local(argsOnly = true) ManasSkillInstance skill,
            @Local(argsOnly = true) LivingEntity entity
    ) {
        // Only a true result from addLearnPoint commits; after a false result, what prepare set up
        // is not committed.
        if (!entity.level().isClientSide && cir.getReturnValue()) LearningProgress.committed(skill);
    }

    @ModifyExpressionValue(method = "addMasteryPoint*",
            at = @At(value = "INVOKE", target = "isMastered", ordinal = 1))
    private boolean frameworkControl$once(boolean mastered, @Local(argsOnly = true) ManasSkillInstance skill) {
        return mastered && ProgressHooks.rewardAllowed(skill);
    }

    @Redirect(method = "addMasteryPoint*",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/ability/TensuraSkill;getMaxMastery()I"))
    private int frameworkControl$cap(TensuraSkill skill) {
        // Replaces the call with the hook's result, using the skill's own getMaxMastery as the
        // default.
        return FrameworkHooks.maxMastery(skill, skill.getMaxMastery());
    }

    @Inject(method = "getAcquirementMastery", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$learningStart(LivingEntity entity, CallbackInfoReturnable<Integer> cir) {
        Integer override = FrameworkHooks.learningOverride((TensuraSkill) (Object) this);
        // The override is stored negated. For example, an override of 100 makes
        // getAcquirementMastery return -100, while getLearningPointRequirement returns 100.0; a
        // null override leaves both originals as they are.
        if (override != null) cir.setReturnValue(-override);
    }

    @Inject(method = "getLearningPointRequirement", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$learningRequired(
            ManasSkillInstance instance, LivingEntity entity, int mode, CallbackInfoReturnable<Double> cir
    ) {
        Integer override = FrameworkHooks.learningOverride((TensuraSkill) (Object) this);
        if (override != null) cir.setReturnValue(override.doubleValue());
    }
}
