package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.LearningProgress;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;

import net.minecraft.class_1309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = TensuraSkill.class, remap = false)
public abstract class TensuraSkillMixin {
    @Inject(method = "createLearningInstance", at = @At("RETURN"))
    private void frameworkControl$learningBaseline(class_1309 entity, CallbackInfoReturnable<TensuraSkillInstance> cir) {
        if (!entity.method_37908().field_9236) LearningProgress.created(cir.getReturnValue());
    }

    @Inject(method = "addLearnPoint*", at = @At("HEAD"))
    private void frameworkControl$rebase(
            CallbackInfoReturnable<Boolean> cir, @Local(argsOnly = true) ManasSkillInstance skill,
            @Local(argsOnly = true) class_1309 entity
    ) {
        if (!entity.method_37908().field_9236) LearningProgress.prepare(skill);
    }

    @Inject(method = "addLearnPoint*", at = @At("RETURN"))
    private void frameworkControl$learningCommit(
            CallbackInfoReturnable<Boolean> cir, @Local(argsOnly = true) ManasSkillInstance skill,
            @Local(argsOnly = true) class_1309 entity
    ) {
        if (!entity.method_37908().field_9236 && cir.getReturnValue()) LearningProgress.committed(skill);
    }

    @ModifyExpressionValue(method = "addMasteryPoint*",
            at = @At(value = "INVOKE", target = "isMastered", ordinal = 1))
    private boolean frameworkControl$once(boolean mastered, @Local(argsOnly = true) ManasSkillInstance skill) {
        return mastered && ProgressHooks.rewardAllowed(skill);
    }

    @Redirect(method = "addMasteryPoint*",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/ability/TensuraSkill;getMaxMastery()I"))
    private int frameworkControl$cap(TensuraSkill skill) {
        return FrameworkHooks.maxMastery(skill, skill.getMaxMastery());
    }

    @Inject(method = "getAcquirementMastery", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$learningStart(class_1309 entity, CallbackInfoReturnable<Integer> cir) {
        Integer override = FrameworkHooks.learningOverride((TensuraSkill) (Object) this);
        if (override != null) cir.setReturnValue(-override);
    }

    @Inject(method = "getLearningPointRequirement", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$learningRequired(
            ManasSkillInstance instance, class_1309 entity, int mode, CallbackInfoReturnable<Double> cir
    ) {
        Integer override = FrameworkHooks.learningOverride((TensuraSkill) (Object) this);
        if (override != null) cir.setReturnValue(override.doubleValue());
    }
}
