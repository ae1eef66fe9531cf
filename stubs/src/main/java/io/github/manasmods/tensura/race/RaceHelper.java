// Stand-in for Tensura's io.github.manasmods.tensura.race.RaceHelper: evolving an entity into another race.
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.world.entity.LivingEntity;

public final class RaceHelper {
    private RaceHelper() {}

    // Evolution keeps the entity's EP and skills; the new race's intrinsic skills are granted.
    public static boolean evolveRace(LivingEntity entity, ManasRace race, boolean triggerRewards, boolean skipNextEvoCheck) {
        return RaceAPI.getRaceFrom(entity).setRace(race.createDefaultInstance(), true, false, null);
    }
}
