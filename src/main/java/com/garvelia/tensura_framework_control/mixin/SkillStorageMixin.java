/*
 * Wraps two SkillStorage methods in FrameworkHooks scopes. The static checkSkillTimers runs inside
 * enterCountdown, and startHoldSkill runs inside enter(skill, false). Both close with exit in a
 * finally block, so each scope ends even when the original throws.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.Skills;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(targets = "io.github.manasmods.manascore.skill.impl.SkillStorage", remap = false)
public abstract class SkillStorageMixin {
    @WrapMethod(method = "checkSkillTimers")
    private static void frameworkControl$countdown(LivingEntity entity, Skills storage, Operation<Void> original) {
        FrameworkHooks.enterCountdown();
        try {
            original.call(entity, storage);
        } finally {
            FrameworkHooks.exit();
        }
    }

    /**
     * The full descriptor selects the startHoldSkill overload that takes an instance, key and mode
     * and returns boolean.
     */
    @WrapMethod(method = "startHoldSkill(Lio/github/manasmods/manascore/skill/api/ManasSkillInstance;II)Z")
    private boolean frameworkControl$activate(
            ManasSkillInstance skill, int key, int mode, Operation<Boolean> original
    ) {
        FrameworkHooks.enter(skill, false);
        try {
            return original.call(skill, key, mode);
        } finally {
            FrameworkHooks.exit();
        }
    }
}
