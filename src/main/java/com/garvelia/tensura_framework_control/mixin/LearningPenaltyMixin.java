/*
 * Replaces the learning point requirement that AbilityHandler's learning callback reads from
 * AbilityConfig.Learning with a per-skill value from FrameworkHooks.learningOverride. The config
 * value passes through unchanged on the client, when no override exists, or when the skill's class
 * defines its own acquisition or requirement logic. Only skills that inherit both of those methods
 * from TensuraSkill get the override.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.handler.AbilityHandler;

import net.minecraft.world.entity.LivingEntity;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = AbilityHandler.class, remap = false)
public abstract class LearningPenaltyMixin {
    @ModifyExpressionValue(
            method = "lambda$init$4(Lio/github/manasmods/manascore/network/api/util/Changeable;Lnet/minecraft/world/entity/LivingEntity;II)Ldev/architectury/event/EventResult;",
            at = @At(value = "FIELD",
            target = "Lio/github/manasmods/tensura/config/ability/AbilityConfig$Learning;learningPointRequirement:I", opcode = Opcodes.GETFIELD))
    private static int frameworkControl$learningFloor(int nativeRequired,
            @Local(argsOnly = true) Changeable<ManasSkillInstance> skill,
            @Local(argsOnly = true) LivingEntity owner) {
        // The override is decided on the server only, and the client keeps the config value.
        if (owner.level().isClientSide) {
            return nativeRequired;
        }
        ManasSkillInstance instance = skill.get();
        // A null result means no override is set for this skill, so the config value stands.
        Integer required = FrameworkHooks.learningOverride(instance.getSkill());
        if (required == null) {
            return nativeRequired;
        }
        // Only override skills that keep TensuraSkill's default learning rules
        try {
            Class<?> type = instance.getSkill().getClass();
            // getMethod also resolves inherited public methods, so the declaring class is
            // TensuraSkill exactly when no subclass overrides the method. If either method is
            // overridden, the skill's own rules are left alone.
            if (type.getMethod("getAcquirementMastery", LivingEntity.class).getDeclaringClass() != TensuraSkill.class
                    || type.getMethod("getLearningPointRequirement", ManasSkillInstance.class, LivingEntity.class,
                    int.class).getDeclaringClass() != TensuraSkill.class) {
                return nativeRequired;
            }
        } catch (ReflectiveOperationException ignored) {
            return nativeRequired;
        }
        // The Integer is unboxed here, and it is non-null because of the check above.
        return required;
    }
}
