/*
 * Hooks ManasSkillInstance so the framework can migrate loaded data, record mastery rewards,
 * rewrite cooldowns, cap maximum mastery and know which instance and kind of call is running.
 * deserialize ends with ProgressHooks.migrate, and on the server onSkillMastered first marks the
 * reward. setCoolDown and setCoolDowns are cancelled and re-issued with FrameworkHooks.cooldown
 * values whenever any value differs. The press, hold, release and tick callbacks each run between
 * FrameworkHooks.enter and exit, so the hooks can see the current instance and Invocation during
 * the original body.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasSkillInstance.class, remap = false)
public abstract class SkillInstanceMixin {
    @Inject(method = "deserialize", at = @At("RETURN"))
    private void frameworkControl$migrate(CompoundTag compound, CallbackInfo ci) {
        // Injected at RETURN so that migration sees the fields deserialize has just loaded.
        ProgressHooks.migrate((ManasSkillInstance) (Object) this);
    }

    @Inject(method = "onSkillMastered", at = @At("HEAD"))
    private void frameworkControl$recordReward(LivingEntity entity, CallbackInfo ci) {
        // Injected at HEAD, before the mastery handling itself runs; the isClientSide check keeps
        // the mark to the server.
        if (!entity.level().isClientSide) ProgressHooks.markRewarded((ManasSkillInstance) (Object) this);
    }

    @Inject(method = "setCoolDown", at = @At("HEAD"), cancellable = true)
    private void frameworkControl$cooldown(int seconds, int mode, CallbackInfo ci) {
        ManasSkillInstance self = (ManasSkillInstance) (Object) this;
        // The hook may return seconds unchanged, and only a different value triggers a rewrite.
        // For example, 10 adjusted to 8 cancels this call and sets 8 instead.
        int adjusted = FrameworkHooks.cooldown(self, seconds, mode);
        if (adjusted != seconds) {
            // The re-issued setCoolDown passes through this injector again, so it runs inside
            // FrameworkHooks.rewritten. Cancelling the original then keeps the unadjusted seconds
            // from also being applied.
            FrameworkHooks.rewritten(() -> self.setCoolDown(adjusted, mode));
            ci.cancel();
        }
    }

    @Inject(method = "setCoolDowns", at = @At("HEAD"), cancellable = true)
    private void frameworkControl$cooldowns(int seconds, CallbackInfo ci) {
        ManasSkillInstance self = (ManasSkillInstance) (Object) this;
        // One slot per entry in the cooldown list. An empty list gives zero modes, changed stays
        // false, and the original runs.
        int[] values = new int[self.getCooldownList().size()];
        boolean changed = false;
        for (int mode = 0; mode < values.length; mode++) {
            values[mode] = FrameworkHooks.cooldown(self, seconds, mode);
            // A single differing mode is enough. For example, with seconds 5 and modes adjusted to
            // 5 and 3, changed becomes true and every mode is set one by one, including the
            // unchanged 5.
            changed |= values[mode] != seconds;
        }
        if (changed) {
            FrameworkHooks.rewritten(() -> {
                for (int mode = 0; mode < values.length; mode++) self.setCoolDown(values[mode], mode);
            });
            ci.cancel();
        }
    }

    @Inject(method = "getMaxMastery", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$maximum(CallbackInfoReturnable<Integer> cir) {
        // Injected at RETURN so the hook receives the base maximum the method computed, as its
        // default.
        cir.setReturnValue(FrameworkHooks.maxMastery(((ManasSkillInstance) (Object) this).getSkill(), cir.getReturnValue()));
    }

    @WrapMethod(method = "onPressed")
    private void frameworkControl$pressed(LivingEntity entity, int key, int mode, Operation<Void> original) {
        // enter comes before the try, so the exit in finally always pairs with it, even when the
        // original throws.
        FrameworkHooks.enter((ManasSkillInstance) (Object) this, FrameworkHooks.Invocation.PRESSED);
        try {
            original.call(entity, key, mode);
        } finally {
            FrameworkHooks.exit();
        }
    }

    @WrapMethod(method = "onHeld")
    private boolean frameworkControl$held(LivingEntity entity, int ticks, int mode, Operation<Boolean> original) {
        FrameworkHooks.enter((ManasSkillInstance) (Object) this, FrameworkHooks.Invocation.HELD);
        try {
            return original.call(entity, ticks, mode);
        } finally {
            FrameworkHooks.exit();
        }
    }

    @WrapMethod(method = "onRelease")
    private void frameworkControl$release(
            LivingEntity entity, int ticks, int key, int mode, Operation<Void> original
    ) {
        FrameworkHooks.enter((ManasSkillInstance) (Object) this, FrameworkHooks.Invocation.RELEASED);
        try {
            original.call(entity, ticks, key, mode);
        } finally {
            FrameworkHooks.exit();
        }
    }

    @WrapMethod(method = "onTick")
    private void frameworkControl$tick(LivingEntity entity, Operation<Void> original) {
        // Per-tick calls are tagged PASSIVE, unlike the three key-driven callbacks.
        FrameworkHooks.enter((ManasSkillInstance) (Object) this, FrameworkHooks.Invocation.PASSIVE);
        try {
            original.call(entity);
        } finally {
            FrameworkHooks.exit();
        }
    }
}
