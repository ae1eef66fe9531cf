/*
 * Alters how TensuraSkill's isOutOfEnergy overloads charge aura and magicule. Inside those
 * methods, the values returned by the two cost getters are replaced with
 * SkillEnergyHooks.paymentCost for the matching channel, given the entity, instance, mode and cost
 * multiplier. The inner four-argument isOutOfEnergy call is wrapped so that, when
 * SkillEnergyHooks.rejectMagicBeforeWeaponPayment says so, it runs with a magicule cost of zero.
 * Priority 500 is below the default of 1000, so this mixin is applied ahead of default-priority
 * mixins on TensuraSkill.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEnergyBridge;
import com.garvelia.tensura_framework_control.framework.SkillEnergyHooks;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = TensuraSkill.class, remap = false, priority = 500)
public abstract class SkillEnergyPaymentMixin implements FrameworkControlEnergyBridge {

    @Override
    @Unique
    public boolean frameworkControl$hasReplacementEnergyBridge() {
        return false;
    }

    /**
     * The pattern isOutOfEnergy* covers each overload, and mode is read from the enclosing
     * overload's own int argument, not from the wrapped call.
     */
    @WrapOperation(method = "isOutOfEnergy*", at = @At(
            value = "INVOKE",
            target = "Lio/github/manasmods/tensura/ability/TensuraSkill;isOutOfEnergy"
    ))
    private boolean frameworkControl$atomicMagicPayment(
            TensuraSkill skill, LivingEntity entity, ManasSkillInstance instance, double auraCost, double magiculeCost,
            Operation<Boolean> original, @Local(argsOnly = true) int mode
    ) {
        // When the hook rejects magic, the check goes ahead with magicule cost 0.0, so only the
        // aura cost is tested; otherwise both costs pass through unchanged.
        if (SkillEnergyHooks.rejectMagicBeforeWeaponPayment(skill, entity, instance, mode, auraCost)) {
            return original.call(skill, entity, instance, auraCost, 0.0D);
        }
        return original.call(skill, entity, instance, auraCost, magiculeCost);
    }

    /**
     * Runs wherever getAuraCost is called inside isOutOfEnergy, so the energy check compares
     * against the adjusted aura figure, not the skill's base cost.
     */
    @ModifyExpressionValue(method = "isOutOfEnergy*", at = @At(
            value = "INVOKE",
            target = "Lio/github/manasmods/tensura/ability/TensuraSkill;getAuraCost"
    ))
    private double frameworkControl$auraPayment(
            double cost, @Local(argsOnly = true) LivingEntity entity, @Local(argsOnly = true) ManasSkillInstance instance,
            @Local(argsOnly = true) int mode, @Local(argsOnly = true) float costMultiplier
    ) {
        return SkillEnergyHooks.paymentCost((TensuraSkill) (Object) this, entity, instance, mode, costMultiplier,
                SkillEnergyHooks.Channel.AURA, cost);
    }

    /**
     * Same as the aura hook, but for the MAGICULE channel.
     */
    @ModifyExpressionValue(method = "isOutOfEnergy*", at = @At(
            value = "INVOKE",
            target = "Lio/github/manasmods/tensura/ability/TensuraSkill;getMagiculeCost"
    ))
    private double frameworkControl$magiculePayment(
            double cost, @Local(argsOnly = true) LivingEntity entity, @Local(argsOnly = true) ManasSkillInstance instance,
            @Local(argsOnly = true) int mode, @Local(argsOnly = true) float costMultiplier
    ) {
        return SkillEnergyHooks.paymentCost((TensuraSkill) (Object) this, entity, instance, mode, costMultiplier,
                SkillEnergyHooks.Channel.MAGICULE, cost);
    }
}
