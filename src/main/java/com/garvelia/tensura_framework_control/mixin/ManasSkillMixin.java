/*
 * Bends ManasSkill mastery toward configured limits. Both getMaxMastery's result and the maximum
 * used inside addMasteryPoint pass through FrameworkHooks.maxMastery. Values that addMasteryPoint
 * writes are capped only when the skill has an override or a mastery_multiplier rule. isMastered
 * is answered from the override limit when one exists, and the second mastered check in
 * addMasteryPoint is also gated by ProgressHooks.rewardAllowed.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkill.class, remap = false)
public abstract class ManasSkillMixin {
    @Inject(method = "getMaxMastery", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$nativeMaximum(CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(FrameworkHooks.maxMastery((ManasSkill) (Object) this, cir.getReturnValue()));
    }

    // The mastered reward only fires when ProgressHooks still allows it for this instance.
    @ModifyExpressionValue(
            method = "addMasteryPoint*",
            at = @At(value = "INVOKE", target = "isMastered", ordinal = 1)
    )
    private boolean frameworkControl$once(boolean mastered, @Local(argsOnly = true) ManasSkillInstance instance) {
        // Because of short-circuiting, rewardAllowed is called only when the native check already
        // reports mastered.
        return mastered && ProgressHooks.rewardAllowed(instance);
    }

    @ModifyArg(method = "addMasteryPoint*", at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;setMastery(D)V"))
    private double frameworkControl$clamp(double proposed) {
        // Do not clamp native progress unless this skill actually uses a configured
        // override or mastery multiplier.
        if (FrameworkHooks.masteryOverride((ManasSkill) (Object) this) == null &&
                FrameworkControl.rules().get(FrameworkHooks.key((ManasSkill) (Object) this), "mastery_multiplier") == null) return proposed;
        // For example, with a configured maximum of 500, a proposed value of 520 becomes 500,
        // while 480 passes through unchanged.
        return Math.min(proposed, FrameworkHooks.maxMastery((ManasSkill) (Object) this, ((ManasSkill) (Object) this).getMaxMastery()));
    }

    @Inject(method = "isMastered", at = @At("HEAD"), cancellable = true)
    private void frameworkControl$mastered(ManasSkillInstance instance, LivingEntity entity, CallbackInfoReturnable<Boolean> cir) {
        Integer limit = FrameworkHooks.masteryOverride((ManasSkill) (Object) this);
        // Without an override, the native isMastered runs. With one, the result is decided here;
        // for example, a limit of 100 with mastery 100 gives true.
        if (limit != null) cir.setReturnValue(instance.getMastery() >= limit);
    }

    @Redirect(method = "addMasteryPoint*", at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/skill/api/ManasSkill;getMaxMastery()I"))
    private int frameworkControl$cap(ManasSkill skill) {
        // Every getMaxMastery call inside addMasteryPoint is replaced by the hooked maximum, so
        // the native progress logic compares against the configured cap.
        return FrameworkHooks.maxMastery(skill, skill.getMaxMastery());
    }
}
