/*
 * Rewrites the base aura and magicule ranges that Tensura's default race template returns. Each
 * hook runs at RETURN, so the native pair is computed first, then passed through
 * EntityOverrides.range with a key naming the stat, and the result replaces what the caller gets.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.mojang.datafixers.util.Pair;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;

import io.github.manasmods.manascore.race.api.ManasRace;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "io.github.manasmods.tensura.race.template.DefaultRace", remap = false)
public abstract class DefaultRaceMixin {
    @Inject(method = "getBaseAuraRange", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$aura(CallbackInfoReturnable<Pair<Double, Double>> cir) {
        // The cast through Object is needed because the mixin class is not a ManasRace at compile
        // time; at runtime this is the race instance itself.
        cir.setReturnValue(EntityOverrides.range((ManasRace) (Object) this, cir.getReturnValue(), "aura"));
    }

    @Inject(method = "getBaseMagiculeRange", at = @At("RETURN"), cancellable = true)
    private void frameworkControl$magicule(CallbackInfoReturnable<Pair<Double, Double>> cir) {
        cir.setReturnValue(EntityOverrides.range((ManasRace) (Object) this, cir.getReturnValue(), "magicule"));
    }
}
