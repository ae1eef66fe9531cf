/*
 * Brackets Tensura's resetExistenceData with EntityOverrides calls at entry and at return.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.garvelia.tensura_framework_control.framework.EntityOverrides;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the entity overrides run before and after Tensura resets an entity's existence data.
 */
@Mixin(targets = "io.github.manasmods.tensura.race.TensuraRace", remap = false)
public abstract class RaceResetMixin {
    @Inject(method = "resetExistenceData", at = @At("HEAD"))
    private void frameworkControl$reset(LivingEntity entity, CallbackInfo ci) {
        EntityOverrides.beforeRaceReset(entity);
    }

    /**
     * RETURN injections sit only at normal returns, so if the native reset throws, afterRaceReset
     * does not run.
     */
    @Inject(method = "resetExistenceData", at = @At("RETURN"))
    private void frameworkControl$initialized(LivingEntity entity, CallbackInfo ci) {
        EntityOverrides.afterRaceReset(entity);
    }
}
