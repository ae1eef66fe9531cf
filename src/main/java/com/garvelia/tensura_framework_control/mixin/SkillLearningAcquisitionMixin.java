/*
 * Wraps SkillHelper.learnSkill(entity, instance, removeTime, message) so that a skill about to be
 * learned can first be merged with a copy the entity already holds. The merge happens only for a
 * permanent grant (removeTime -1) on the server, on the server's own thread. In that case it looks
 * up the existing instance through SkillAPI, and LearningProgress.acquisitionForMerge chooses the
 * instance that the original method then receives. The original's boolean result is returned
 * unchanged.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.LearningProgress;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Desc;

@Mixin(value = SkillHelper.class, remap = false)
public abstract class SkillLearningAcquisitionMixin {
    @Desc(value = "learnSkill", id = "framework_control_learning_merge", ret = boolean.class,
            args = {LivingEntity.class, ManasSkillInstance.class, int.class, MutableComponent.class})
    @WrapMethod(method = "@Desc(framework_control_learning_merge)")
    private static boolean frameworkControl$learningMerge(
            LivingEntity entity, ManasSkillInstance incoming, int removeTime, MutableComponent message,
            Operation<Boolean> original) {
        MinecraftServer server = FrameworkControl.server();
        // Every condition must hold: a removeTime of -1, a server-side level, a running server,
        // and a call on that server's thread. Otherwise the incoming instance passes through
        // untouched.
        if (removeTime == -1 && !entity.level().isClientSide && server != null && server.isSameThread()) {
            // existing is null when the entity does not yet have this skill, and
            // acquisitionForMerge receives that null.
            ManasSkillInstance existing = SkillAPI.getSkillsFrom(entity).getSkill(incoming.getSkill()).orElse(null);
            incoming = LearningProgress.acquisitionForMerge(incoming, existing);
        }
        // The original always runs exactly once, either with the replaced instance or with the
        // untouched one.
        return original.call(entity, incoming, removeTime, message);
    }
}
