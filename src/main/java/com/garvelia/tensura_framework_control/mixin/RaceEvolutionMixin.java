/*
 * Wraps Tensura's RaceHelper.evolveRace so that each evolution runs inside a race-transition scope
 * managed by EntityOverrides. The Desc pins the exact overload by its LivingEntity, ManasRace and
 * two boolean parameters.
 */
package com.garvelia.tensura_framework_control.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.tensura.race.RaceHelper;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Desc;

@Mixin(value = RaceHelper.class, remap = false)
public abstract class RaceEvolutionMixin {
    @Desc(
            id = "framework_control_evolution",
            value = "evolveRace",
            ret = boolean.class,
            args = {LivingEntity.class, ManasRace.class, boolean.class, boolean.class}
    )
    @WrapMethod(method = "@Desc(framework_control_evolution)")
    private static boolean frameworkControl$evolution(LivingEntity entity, ManasRace race, boolean triggerRewards,
                                                      boolean skipNextEvoCheck, Operation<Boolean> original) {
        // The returned flag decides whether the finally block ends the transition; when it is
        // false, endRaceTransition is never called here.
        boolean scoped = EntityOverrides.beginRaceTransition(entity);
        try {
            return original.call(entity, race, triggerRewards, skipNextEvoCheck);
        } finally {
            if (scoped) EntityOverrides.endRaceTransition(entity);
        }
    }
}
