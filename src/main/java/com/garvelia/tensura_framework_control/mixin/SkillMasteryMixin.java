/*
 * Passes the value Skill.getMaxMastery returns through FrameworkHooks.maxMastery, so the framework
 * can replace the mastery threshold each time it is read.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.framework.FrameworkHooks;

import io.github.manasmods.tensura.ability.skill.Skill;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = Skill.class, remap = false)
public abstract class SkillMasteryMixin {
    @Inject(method = "getMaxMastery", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$liveThreshold(CallbackInfoReturnable<Integer> cir) {
        // At RETURN, cir.getReturnValue() is the original threshold, and the hook receives it as
        // its default.
        cir.setReturnValue(FrameworkHooks.maxMastery((Skill) (Object) this, cir.getReturnValue()));
    }
}
