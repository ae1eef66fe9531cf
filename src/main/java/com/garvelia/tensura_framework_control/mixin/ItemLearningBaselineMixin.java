/*
 * Records newly learned skills for the framework's learning tracking when they are learned from a
 * magic tome or a battlewill manual. Both items' canLearnSkill calls setMastery on the new skill
 * instance, and this wrapper intercepts that call. It lets the native setMastery run, then passes
 * the instance to LearningProgress.created on the server side only.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.garvelia.tensura_framework_control.framework.LearningProgress;

import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.item.misc.BattlewillManualItem;
import io.github.manasmods.tensura.item.misc.MagicTomeItem;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = {MagicTomeItem.class, BattlewillManualItem.class}, remap = false)
public abstract class ItemLearningBaselineMixin {
    @WrapOperation(
            method = "canLearnSkill(Lnet/minecraft/world/entity/LivingEntity;Lio/github/manasmods/manascore/skill/api/ManasSkill;)Z",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/ability/TensuraSkillInstance;setMastery(D)V"))
    private void frameworkControl$initialLearning(
            TensuraSkillInstance instance,
            double mastery,
            Operation<Void> original,
            @Local(argsOnly = true) LivingEntity entity) {
        // The native mastery is set first, so created always sees the instance with its starting
        // mastery already applied.
        original.call(instance, mastery);
        // The client copy of the instance is never registered, which keeps learning progress a
        // server-only record.
        if (!entity.level().isClientSide) LearningProgress.created(instance);
    }
}
