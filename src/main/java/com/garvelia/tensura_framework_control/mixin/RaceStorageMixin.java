/*
 * Wraps RaceStorage.setRace in a race-transition scope for the storage's owner entity.
 * EntityOverrides.beginRaceTransition opens the scope before the original runs, and
 * endRaceTransition closes it afterwards, even if the original throws.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.impl.RaceStorage;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(value = RaceStorage.class, remap = false)
public abstract class RaceStorageMixin {
    @Shadow
    protected abstract LivingEntity getOwner();

    @WrapMethod(method = "setRace")
    private boolean frameworkControl$raceChanged(
            ManasRaceInstance race,
            boolean evolution,
            boolean teleportToSpawn,
            MutableComponent message,
            Operation<Boolean> original
    ) {
        LivingEntity owner = this.getOwner();
        // scoped records whether this call opened a scope, and the finally block ends it only in
        // that case, so a call that opened nothing never closes a scope it does not own.
        boolean scoped = EntityOverrides.beginRaceTransition(owner);

        try {
            return original.call(race, evolution, teleportToSpawn, message);
        } finally {
            if (scoped) EntityOverrides.endRaceTransition(owner);
        }
    }
}
