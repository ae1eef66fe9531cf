/*
 * Keeps server-side living entities in line with the active rules. The ADD listener and start both
 * feed entities to tick, which applies the per-type EP bonus and reapplies the current race's
 * attribute overrides. While an entity is in TRANSITIONS, tick and afterRaceReset leave its race
 * overrides alone, and endRaceTransition reapplies them once the change ends. The set holds
 * entities weakly, so entries vanish once an entity is otherwise unreachable.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;

import com.mojang.datafixers.util.Pair;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** Applies the mob EP bonus and the race rules (attribute overrides, base EP ranges) to live entities on the server. */
public final class EntityOverrides {
    private static final Set<LivingEntity> TRANSITIONS = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Only server-side additions are handled, and the result is always pass, so no spawn is ever
     * blocked.
     */
    private static final EntityEvent.Add ADDED = (entity, level) -> {
        if (entity instanceof LivingEntity living && !level.isClientSide()) tick(living);
        return EventResult.pass();
    };

    private EntityOverrides() {}

    public static void start(MinecraftServer server) {
        // Unregistering first keeps a repeated start from registering the listener twice; the loop
        // then covers entities that were already loaded before the listener existed.
        EntityEvent.ADD.unregister(ADDED);
        EntityEvent.ADD.register(ADDED);
        for (ServerLevel level : server.getAllLevels())
            for (Entity entity : level.getAllEntities()) if (entity instanceof LivingEntity living) tick(living);
    }

    public static void stop() {
        EntityEvent.ADD.unregister(ADDED);
        TRANSITIONS.clear();
    }

    public static void tick(LivingEntity entity) {
        if (entity.level().isClientSide() || FrameworkControl.server() == null) return;
        applyMobEP(entity);
        // Skipped during a race transition, so overrides are not reapplied partway through a race
        // change.
        if (!TRANSITIONS.contains(entity)) refreshRace(entity);
    }

    /** Splits the configured bonus evenly into the base of both energy maxima, applying only the difference to what the ledger says is applied. */
    public static void applyMobEP(LivingEntity entity) {
        if (!(entity instanceof FrameworkControlEntityState state)) return;
        double target = FrameworkControl.rules().value("mob:" + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), "ep_bonus", 0.0);
        // The ledger holds the bonus already added, so only the difference is applied: with a rule
        // of 10 and 4 applied, delta is 6 and each maximum gains 3; once 10 is applied, lowering
        // the rule to 0 takes 5 from each.
        double delta = target - state.frameworkControl$getAppliedEP();
        AttributeInstance aura = entity.getAttribute(TensuraAttributes.MAX_AURA), magicule = entity.getAttribute(TensuraAttributes.MAX_MAGICULE);
        // Returning before the ledger write leaves the delta pending when either attribute is
        // missing, so a later tick tries again.
        if (delta == 0.0 || aura == null || magicule == null) return;
        aura.setBaseValue(aura.getBaseValue() + delta / 2.0);
        magicule.setBaseValue(magicule.getBaseValue() + delta / 2.0);
        state.frameworkControl$setAppliedEP(target);
    }

    public static void refreshRace(LivingEntity entity) {
        if (!(entity instanceof FrameworkControlEntityState state)) return;
        RaceOverrideState overrides = state.frameworkControl$raceOverrides();
        ManasRace race = RaceAPI.getRaceFrom(entity).getRace().map(ManasRaceInstance::getRace).orElse(null);
        // An entity without a race has its overrides released rather than keeping those of an
        // earlier race.
        if (race == null) { overrides.release(entity); return; }
        String key = "race:" + race.getRegistryName();
        overrides.race(race.getRegistryName().toString());
        race.getAttributeModifiers().forEach((attribute, template) -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            var attributeId = BuiltInRegistries.ATTRIBUTE.getKey(attribute.value());
            // Each race attribute gets a fresh modifier from the race's template plus the rule
            // value for attribute.<id>, which is null when no rule exists; attributes the entity
            // lacks are skipped.
            if (instance != null) overrides.refresh(attributeId, instance, template.create(), FrameworkControl.rules().get(key, "attribute." + attributeId));
        });
    }

    public static Pair<Double, Double> range(ManasRace race, Pair<Double, Double> nativeRange, String energy) {
        String key = "race:" + race.getRegistryName();
        Double minimum = FrameworkControl.rules().get(key, energy + "_min"), maximum = FrameworkControl.rules().get(key, energy + "_max");
        // Each bound is replaced on its own: the native range (100, 200) with only a min rule of
        // 150 gives (150, 200).
        if (minimum == null && maximum == null) return nativeRange;
        return Pair.of(minimum == null ? nativeRange.getFirst() : minimum, maximum == null ? nativeRange.getSecond() : maximum);
    }

    /** Opens a race change: the old race's overrides are released so native code sees genuine stats. True only for the outermost scope. */
    public static boolean beginRaceTransition(LivingEntity entity) {
        // add returns false when the entity is already inside a transition, so nested calls
        // neither release again nor report true.
        if (entity.level().isClientSide() || !TRANSITIONS.add(entity)) return false;
        if (entity instanceof FrameworkControlEntityState state) state.frameworkControl$raceOverrides().release(entity);
        return true;
    }

    public static void endRaceTransition(LivingEntity entity) {
        // Only the first call after begin finds the entity, and it then reapplies the overrides
        // for whatever race the entity has now.
        if (TRANSITIONS.remove(entity)) refreshRace(entity);
    }

    public static void beforeRaceReset(LivingEntity entity) {
        if (!entity.level().isClientSide() && entity instanceof FrameworkControlEntityState state) state.frameworkControl$raceOverrides().release(entity);
    }

    public static void afterRaceReset(LivingEntity entity) {
        // Inside an open transition the refresh is left to endRaceTransition.
        if (!entity.level().isClientSide() && !TRANSITIONS.contains(entity)) refreshRace(entity);
    }
}
