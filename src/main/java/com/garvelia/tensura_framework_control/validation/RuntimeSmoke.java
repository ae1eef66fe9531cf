/*
 * Runs an end-to-end smoke check inside a live server against a throwaway world, and aborts with
 * an exception at the first failed expectation. `run` first checks that the world and the rules
 * file are disposable. It then compares the catalog with the skill registry, runs the other smoke
 * suites in a fixed order, and tests how rule edits change mastery, learning, race attributes and
 * mob EP on real entities. Every edit goes through `change`, and every assertion goes through
 * `check`, which logs each pass. The shared `REWARDS` map counts observed mastery rewards between
 * those edits, and the `finally` blocks remove every override and discard the test entities.
 */
package com.garvelia.tensura_framework_control.validation;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.LearningProgress;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;
import com.garvelia.tensura_framework_control.rule.Rules;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;

/**
 * Static-only holder with a private constructor, so it is never instantiated; its whole state is
 * the `REWARDS` map.
 */
public final class RuntimeSmoke {
    /**
     * Counts reward observations per skill instance by reference identity, so two instances with
     * equal mastery data are still counted separately. The checks expect a count of 1 after the
     * first threshold crossing and 0 for freshly migrated instances.
     */
    private static final Map<ManasSkillInstance, Integer> REWARDS = new IdentityHashMap<>();
    private RuntimeSmoke() {}
    /**
     * Adds one to the count for this exact instance, starting from 1 when the instance is not yet
     * in the map.
     */
    public static void rewardObserved(ManasSkillInstance instance) { REWARDS.merge(instance, 1, Integer::sum); }
    /**
     * Steps run in a fixed order because later checks assume an empty rules file, and each block
     * removes the overrides it set. Any failed check throws `AssertionError`, which skips the
     * remaining steps but still runs the cleanup in `finally`.
     */
    public static void run(MinecraftServer server) throws Exception {
        // Looks only at the last path element of the normalized absolute world path, so a world
        // folder named `framework-control-smoke` passes and `survival` is refused before anything
        // is edited.
        if (!server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString().startsWith("framework-control-"))
            throw new IllegalStateException("Smoke requires a disposable framework-control-* world");
        // Entries, race skill rules and mob skill rules must all be empty, because later checks
        // compare values against native baselines and expect an empty entry map after rejected
        // edits.
        if (!FrameworkControl.rules().entries().isEmpty() || !FrameworkControl.rules().raceSkills().isEmpty() || !FrameworkControl.rules().mobSkills().isEmpty()) throw new IllegalStateException("Smoke requires an empty disposable rules file");
        // Counts registry skills by iterating the registry, so the catalog must hold exactly one
        // `skill` row per registered skill, with none missing and none extra.
        long registryCount = 0;
        for (ManasSkill ignored : SkillAPI.getSkillRegistry()) registryCount++;
        List<CatalogEntry> catalog = Catalog.build(server);
        check(catalog.stream().filter(row -> row.kind().equals("skill")).count() == registryCount, "complete registry catalog");
        UiAccessCommandSmoke.run(server);
        // Runs while the rules are still empty, because that step compares the active rules with a
        // snapshot taken at its start.
        persistenceFailures(server);
        int nativeMobs = 0;
        // Visits only entity types in the `tensura` namespace that have default attributes; any
        // other type is skipped without being created.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (!BuiltInRegistries.ENTITY_TYPE.getKey(type).getNamespace().equals("tensura") || !DefaultAttributes.hasSupplier(type)) continue;
            Entity created = type.create(server.overworld());
            // A null result or a non-`Mob` entity both fail here, because the `instanceof` pattern
            // rejects null.
            if (!(created instanceof Mob mob)) throw new AssertionError("Tensura mob creation failed: " + type);
            // The navigation query only has to complete without throwing; its result is ignored.
            // The `finally` discards the mob even when the query fails.
            try { mob.getNavigation().isStableDestination(server.overworld().getSharedSpawnPos()); nativeMobs++; } finally { mob.discard(); }
        }
        check(nativeMobs > 0, "native Tensura mob constructors and navigation: " + nativeMobs);
        NativeSkillSmoke.run(server);
        MenuCooldownSmoke.run(server);
        LearningBaselineSmoke.run(server);
        ResistanceLearningSmoke.run(server);
        MasteryRewardSmoke.run(server);
        NativeEnergySmoke.run(server);
        RaceSkillSmoke.run(server);
        MobSkillSmoke.run(server);
        nativeRaceEvolution(server);
        try {
            // An edit whose first argument is 0 is expected to throw `IllegalArgumentException`
            // and leave the entries empty; reaching the next line means it was accepted.
            FrameworkControl.edit(0, FrameworkControl.rules().revision(), "mob:minecraft:zombie", "ep_bonus", 200D, "forged");
            throw new AssertionError("forged edit accepted");
        } catch (IllegalArgumentException expected) {
            check(FrameworkControl.rules().entries().isEmpty(), "forged request unchanged");
        }
        try {
            // NaN must be rejected even with an accepted first argument and the current revision.
            FrameworkControl.edit(2, FrameworkControl.rules().revision(), "mob:minecraft:zombie", "ep_bonus", Double.NaN, "smoke");
            throw new AssertionError("NaN accepted");
        } catch (IllegalArgumentException expected) {
            check(FrameworkControl.rules().entries().isEmpty(), "invalid value unchanged");
        }
        try {
            // Passing one less than the current revision makes the request out of date, so it must
            // be refused and leave no entry behind.
            FrameworkControl.edit(2, FrameworkControl.rules().revision() - 1L, "mob:minecraft:zombie", "ep_bonus", 200D, "stale");
            throw new AssertionError("stale edit accepted");
        } catch (IllegalArgumentException expected) {
            check(FrameworkControl.rules().entries().isEmpty(), "stale revision unchanged");
        }
        // Chooses the first registered `TensuraSkill` that inherits `addMasteryPoint` from
        // `TensuraSkill` itself rather than overriding it, and whose catalog row offers an
        // editable `mastery_required`. The mastery checks below then exercise the shared base
        // behaviour.
        ManasSkill skill = null;
        for (ManasSkill candidate : SkillAPI.getSkillRegistry()) {
            String id = "skill:" + candidate.getRegistryName();
            if (!(candidate instanceof TensuraSkill) || candidate.getClass().getMethod("addMasteryPoint", ManasSkillInstance.class, LivingEntity.class, double.class).getDeclaringClass() != TensuraSkill.class) continue;
            if (catalog.stream().anyMatch(row -> row.key().equals(id) && row.fields().stream().anyMatch(f -> f.key().equals("mastery_required") && f.editable()))) {
                skill = candidate; break;
            }
        }
        if (skill == null) throw new IllegalStateException("No common Tensura skill available for smoke");
        String key = "skill:" + skill.getRegistryName();
        // A detached instance that belongs to no entity; later blocks serialize and reload it, and
        // it is also written into the fixture.
        ManasSkillInstance instance = skill.createDefaultInstance();
        // The zombie is never added to the world; it only serves as the living entity that the
        // skill, learning, race and EP calls need.
        var zombie = EntityType.ZOMBIE.create(server.overworld());
        if (zombie == null) throw new IllegalStateException("Zombie creation failed");
        try {
            // With a required mastery of 10 and a multiplier of 2, both the instance and the skill
            // must report a maximum of 10 immediately, with no reload.
            change(key, "mastery_required", 10D);
            change(key, "mastery_multiplier", 2D);
            check(instance.getMaxMastery() == 10 && skill.getMaxMastery() == 10, "live mastery threshold and cache");
            // Starting from 1 and adding 2 with a multiplier of 2 gives 1 + 2 × 2 = 5. Adding 5
            // next gives 5 + 10 = 15, which must stop at the threshold of 10 and record exactly
            // one reward.
            instance.setMastery(1D);
            skill.addMasteryPoint(instance, zombie, 2D);
            check(instance.getMastery() == 5D, "mastery scales new delta");
            skill.addMasteryPoint(instance, zombie, 5D);
            check(instance.getMastery() == 10D && REWARDS.getOrDefault(instance, 0) == 1, "native mastery reward once");
            // Raising the threshold to 20 and adding 5 (10 + 5 × 2 = 20) reaches the new cap, but
            // the reward count must stay at 1.
            change(key, "mastery_required", 20D);
            skill.addMasteryPoint(instance, zombie, 5D);
            check(instance.getMastery() == 20D && REWARDS.getOrDefault(instance, 0) == 1, "raised threshold cannot repeat reward");
            // Removing the override and adding the skill's native mastery amount must leave the
            // instance mastered without a second reward.
            change(key, "mastery_required", null);
            skill.addMasteryPoint(instance, zombie, FrameworkHooks.nativeMastery(skill));
            check(instance.isMastered(zombie) && REWARDS.getOrDefault(instance, 0) == 1, "removing mastery override cannot repeat native reward");
            // Sets mastery to 20 under a threshold of 20 and reloads the rules. A copy
            // deserialized from the saved tag must keep mastery 20 and still refuse a new reward.
            change(key, "mastery_required", 20D);
            instance.setMastery(20D);
            FrameworkControl.reload();
            ManasSkillInstance restoredSkill = skill.createDefaultInstance();
            restoredSkill.deserialize(instance.serialize(new CompoundTag()));
            check(restoredSkill.getMastery() == 20D && !ProgressHooks.rewardAllowed(restoredSkill), "mastery ledger and progress survive save reload");
            // Renames the reward ledger keys inside the saved `tag` compound to the old prefix.
            // Adding 100 points must still leave mastery at 20, with no reward allowed and none
            // counted for the migrated instance.
            var oldSkill = instance.serialize(new CompoundTag());
            prototypeKeys(oldSkill.getCompound("tag"), "mastery_rewarded", "reward_tracking");
            ManasSkillInstance migratedSkill = skill.createDefaultInstance();
            migratedSkill.deserialize(oldSkill);
            skill.addMasteryPoint(migratedSkill, zombie, 100D);
            check(migratedSkill.getMastery() == 20D && !ProgressHooks.rewardAllowed(migratedSkill) && REWARDS.getOrDefault(migratedSkill, 0) == 0, "renamed prototype mastery ledger prevents duplicate reward");
            // Builds learning state under the old prefix: mastery −15, a required goal of 30 and
            // an excess of 5. After a round trip through serialization, the excess must read 5 and
            // the goal must appear under the new key as 30.
            ManasSkillInstance oldLearning = skill.createDefaultInstance();
            oldLearning.setMastery(-15D);
            oldLearning.getOrCreateTag().putBoolean("tensura_nexus_reward_tracking", true);
            oldLearning.getOrCreateTag().putDouble("tensura_nexus_learning_required", 30D);
            oldLearning.getOrCreateTag().putDouble("tensura_nexus_learning_excess", 5D);
            ManasSkillInstance migratedLearning = skill.createDefaultInstance();
            migratedLearning.deserialize(oldLearning.serialize(new CompoundTag()));
            check(migratedLearning.getMastery() == -15D && LearningProgress.excess(migratedLearning) == 5D && migratedLearning.getOrCreateTag().getDouble("tensura_framework_control_learning_required") == 30D,
                    "renamed prototype learning state preserves earned progress");
            TensuraSkill tensura = (TensuraSkill) skill;
            // With a learning multiplier of 2, learning mode 0 by 2 must store 4 in the mode's
            // tag.
            change(key, "learning_multiplier", 2D);
            ManasSkillInstance modeInstance = skill.createDefaultInstance();
            tensura.learnMode(modeInstance, zombie, 0, 2D, false);
            check(modeInstance.getOrCreateTag().getDouble(tensura.getModeId(modeInstance, 0)) == 4D, "mode learning scales real prior tag");
            // Tests at most one skill from the `mysticism` namespace: the first whose catalog row
            // has both mastery fields editable. If no such skill is registered, the loop just
            // ends.
            for (ManasSkill addon : SkillAPI.getSkillRegistry()) {
                if (!addon.getRegistryName().getNamespace().equals("mysticism")) continue;
                String addonKey = "skill:" + addon.getRegistryName();
                CatalogEntry addonRow = catalog.stream().filter(row -> row.key().equals(addonKey)).findFirst().orElseThrow();
                if (addonRow.fields().stream().filter(field -> field.editable() && (field.key().equals("mastery_required") || field.key().equals("mastery_multiplier"))).count() != 2) continue;
                change(addonKey, "mastery_required", 10D);
                change(addonKey, "mastery_multiplier", 3D);
                ManasSkillInstance addonInstance = addon.createDefaultInstance();
                // With a multiplier of 3, mastery 1 plus 2 points becomes 1 + 2 × 3 = 7. Both
                // overrides are then removed before leaving the loop.
                addonInstance.setMastery(1D);
                addon.addMasteryPoint(addonInstance, zombie, 2D);
                check(addonInstance.getMastery() == 7D, "optional addon framework mastery " + addonKey);
                change(addonKey, "mastery_multiplier", null);
                change(addonKey, "mastery_required", null);
                break;
            }
            // This block runs only when the catalog marks `learning_required` as editable for the
            // chosen skill.
            if (catalog.stream().anyMatch(row -> row.key().equals(key) && row.fields().stream().anyMatch(f -> f.key().equals("learning_required") && f.editable()))) {
                change(key, "learning_required", 20D);
                // A new learning instance starts at negative mastery equal to the goal, so a goal
                // of 20 gives −20.
                TensuraSkillInstance learning = tensura.createLearningInstance(zombie);
                check(learning.getMastery() == -20D && tensura.getLearningPointRequirement(learning, zombie, 0) == 20D,
                        "native learning starts at requested goal");
                // Setting −15 means 5 points have been earned. A reload alone must not touch this
                // value; only `prepare` rebases it.
                learning.setMastery(-15D);
                change(key, "learning_required", 30D);
                FrameworkControl.reload();
                check(learning.getMastery() == -15D, "reload does not rewrite existing learning");
                // The rebase keeps the 5 earned points against the new goal of 30, so mastery
                // becomes −30 + 5 = −25.
                LearningProgress.prepare(learning);
                check(learning.getMastery() == -25D, "learning rebase preserves earned points");
                change(key, "learning_required", null);
                // With the override removed, the goal returns to the native requirement from the
                // base config, and the 5 earned points are kept.
                LearningProgress.prepare(learning);
                check(learning.getMastery() == 5D - TensuraSkill.BASE_CONFIG.Learning.learningPointRequirement,
                        "learning reset restores native goal with earned points");
            }
            // Uses the first `tensura` `DefaultRace` that has an attribute modifier the zombie
            // supports and that the zombie can be set to. Races that fail either test are skipped.
            for (ManasRace candidate : RaceAPI.getRaceRegistry()) {
                if (!candidate.getRegistryName().getNamespace().equals("tensura") || !(candidate instanceof DefaultRace race)) continue;
                var suitable = race.getAttributeModifiers().entrySet().stream().filter(entry -> zombie.getAttribute(entry.getKey()) != null).findFirst();
                if (suitable.isEmpty() || !RaceAPI.getRaceFrom(zombie).setRace(race, false)) continue;
                var attr = suitable.get();
                double original = attr.getValue().amount();
                var baseAura = race.getBaseAuraRange();
                double energy = zombie.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue();
                String raceKey = "race:" + race.getRegistryName();
                String field = "attribute." + BuiltInRegistries.ATTRIBUTE.getKey(attr.getKey().value());
                // Overrides just that attribute field to its native amount plus 1. After the tick,
                // the modifier with the race's id must carry the new amount.
                change(raceKey, field, original + 1D);
                EntityOverrides.tick(zombie);
                check(zombie.getAttribute(attr.getKey()).getModifier(attr.getValue().id()).amount() == original + 1D,
                        "race attribute refresh applies only the configured field");
                // The saved attribute data must still list the modifier id, and loading that data
                // into a new zombie must give back the overridden amount.
                check(zombie.getAttribute(attr.getKey()).save().getList("modifiers", 10).stream().anyMatch(tag ->
                                ((CompoundTag) tag).getString("id").equals(attr.getValue().id().toString())),
                        "race override remains a saved permanent modifier");
                var savedRaceAttribute = zombie.getAttribute(attr.getKey()).save();
                Zombie reloadedRaceOwner = EntityType.ZOMBIE.create(server.overworld());
                reloadedRaceOwner.getAttribute(attr.getKey()).load(savedRaceAttribute);
                check(reloadedRaceOwner.getAttribute(attr.getKey()).getModifier(attr.getValue().id()).amount() == original + 1D,
                        "native attribute loader restores the permanent race override");
                reloadedRaceOwner.discard();
                // Raising `aura_max` by 10 must change the race's base aura range, while the
                // zombie's maximum aura base value stays as it was.
                change(raceKey, "aura_max", baseAura.getSecond() + 10D);
                EntityOverrides.tick(zombie);
                check(race.getBaseAuraRange().getSecond() == baseAura.getSecond() + 10D
                                && zombie.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue() == energy,
                        "race range updates without energy reroll");
                // Removing both fields and ticking again must restore the native modifier amount.
                change(raceKey, field, null); change(raceKey, "aura_max", null); EntityOverrides.tick(zombie);
                check(zombie.getAttribute(attr.getKey()).getModifier(attr.getValue().id()).amount() == original, "race reset restores original attribute");
                break;
            }
            AttributeInstance aura = zombie.getAttribute(TensuraAttributes.MAX_AURA);
            AttributeInstance magicule = zombie.getAttribute(TensuraAttributes.MAX_MAGICULE);
            check(aura != null && magicule != null, "mob existence attributes attached");
            // Records the base values before any EP bonus so the later checks can compare exact
            // differences.
            double beforeA = aura.getBaseValue(), beforeM = magicule.getBaseValue();
            // An EP bonus of 200 is split evenly, adding 100 to both maximum aura and maximum
            // magicule.
            change("mob:minecraft:zombie", "ep_bonus", 200D);
            EntityOverrides.applyMobEP(zombie);
            check(aura.getBaseValue() == beforeA + 100D && magicule.getBaseValue() == beforeM + 100D, "EP splits in half");
            // Applying again, both before and after a reload, must not add a second 100.
            EntityOverrides.applyMobEP(zombie);
            FrameworkControl.reload();
            EntityOverrides.applyMobEP(zombie);
            check(aura.getBaseValue() == beforeA + 100D, "EP reload idempotence");
            // A new zombie loaded from the saved data must report 200 EP already applied, and
            // applying again must leave aura at its earlier value plus 100.
            var saved = new CompoundTag(); zombie.saveWithoutId(saved);
            var restored = EntityType.ZOMBIE.create(server.overworld());
            restored.load(saved); EntityOverrides.applyMobEP(restored);
            check(((FrameworkControlEntityState) restored).frameworkControl$getAppliedEP() == 200D && restored.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue() == beforeA + 100D,
                    "EP entity save-load ledger");
            // Renames the EP ledger key in a copy of the save to the old prefix. The migrated
            // zombie must recognise the 200 already applied rather than add it again.
            var oldEntity = saved.copy();
            prototypeKeys(oldEntity, "ep_bonus");
            var migratedEntity = EntityType.ZOMBIE.create(server.overworld());
            migratedEntity.load(oldEntity); EntityOverrides.applyMobEP(migratedEntity);
            check(((FrameworkControlEntityState) migratedEntity).frameworkControl$getAppliedEP() == 200D
                            && migratedEntity.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue() == beforeA + 100D
                            && migratedEntity.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue() == beforeM + 100D,
                    "renamed prototype EP ledger prevents duplicate bonus");
            migratedEntity.discard();
            // The fixture is read from the current directory when it exists there, and otherwise
            // from the older `tensura_nexus` directory.
            Path fixturePath = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/tensura_framework_control/smoke-fixture.nbt");
            Path priorFixture = Files.exists(fixturePath) ? fixturePath
                    : server.getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve("tensura_nexus").resolve("smoke-fixture.nbt");
            if (Files.exists(priorFixture)) {
                var previousRun = NbtIo.readCompressed(priorFixture, NbtAccounter.unlimitedHeap());
                // Runs only when the fixture was written by a different process ID, so the restart
                // checks run only in a later JVM than the one that wrote the fixture.
                if (previousRun.getLong("process") != ProcessHandle.current().pid()) {
                    var fromPreviousRun = EntityType.ZOMBIE.create(server.overworld());
                    fromPreviousRun.load(previousRun.getCompound("entity")); EntityOverrides.applyMobEP(fromPreviousRun);
                    check(fromPreviousRun.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue() == previousRun.getDouble("aura")
                                    && fromPreviousRun.getAttribute(TensuraAttributes.MAX_MAGICULE).getBaseValue() == previousRun.getDouble("magicule"),
                            "EP ledger survives real JVM restart");
                    // Restores the saved skill progress and gives it 100 points under a threshold
                    // of 30. Mastery must stop at 30 with no reward counted, because the saved
                    // ledger already records one.
                    ManasSkill previousSkill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(previousRun.getString("skill_id")));
                    String previousKey = "skill:" + previousSkill.getRegistryName();
                    change(previousKey, "mastery_required", 30D);
                    ManasSkillInstance previousProgress = previousSkill.createDefaultInstance();
                    previousProgress.deserialize(previousRun.getCompound("skill"));
                    previousSkill.addMasteryPoint(previousProgress, fromPreviousRun, 100D);
                    check(previousProgress.getMastery() == 30D && REWARDS.getOrDefault(previousProgress, 0) == 0,
                            "mastery reward ledger survives real JVM restart");
                    change(previousKey, "mastery_required", null);
                    fromPreviousRun.discard();
                }
            }
            // Writes the zombie save, the expected aura and magicule values, and the skill id and
            // state, so that the next JVM run can check them.
            var fixture = new CompoundTag();
            fixture.putLong("process", ProcessHandle.current().pid());
            fixture.putString("saved_at", Instant.now().toString());
            fixture.put("entity", saved);
            fixture.putDouble("aura", beforeA + 100D);
            fixture.putDouble("magicule", beforeM + 100D);
            fixture.putString("skill_id", skill.getRegistryName().toString());
            fixture.put("skill", instance.serialize(new CompoundTag()));
            NbtIo.writeCompressed(fixture, fixturePath);
            // Going from 200 to 300 adds only the difference of 100, or 50 per pool, for a total
            // of +150 over the baseline.
            change("mob:minecraft:zombie", "ep_bonus", 300D); EntityOverrides.applyMobEP(zombie);
            check(aura.getBaseValue() == beforeA + 150D && magicule.getBaseValue() == beforeM + 150D, "EP changes by difference");
            // Removing the bonus must bring both pools back exactly to their values before the
            // first EP edit.
            change("mob:minecraft:zombie", "ep_bonus", null); EntityOverrides.applyMobEP(zombie);
            check(aura.getBaseValue() == beforeA && magicule.getBaseValue() == beforeM, "EP removal restores baseline");
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_SMOKE_PASS skill={} skills={} catalog={}", key, registryCount, catalog.size());
        } finally {
            // Clears every field still present in the rules. The fields are read from copies,
            // because each `change` replaces the active rules during the loop.
            for (var entry : new TreeMap<>(FrameworkControl.rules().entries()).entrySet()) {
                for (String field : new ArrayList<>(entry.getValue().keySet())) change(entry.getKey(), field, null);
            }
            // Runs even after a failed check, so the test zombie and the reward counts never carry
            // over to another run.
            zombie.discard();
            REWARDS.clear();
        }
    }
    /**
     * Uses a real `tensura:human` to `tensura:enlightened_human` evolution on a zombie added to
     * the world. It checks that an override on the old race does not become the new native
     * baseline, and that an override on the new race is applied and later withdrawn cleanly.
     */
    private static void nativeRaceEvolution(MinecraftServer server) throws Exception {
        var owner = EntityType.ZOMBIE.create(server.overworld());
        if (owner == null) throw new AssertionError("Missing production evolution fixture");
        ManasRace human = RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:human"));
        ManasRace enlightened = RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:enlightened_human"));
        if (human == null || enlightened == null) { owner.discard(); throw new AssertionError("Missing production Human evolution"); }
        String oldKey = "race:" + human.getRegistryName();
        String newKey = "race:" + enlightened.getRegistryName();
        String field = "attribute." + BuiltInRegistries.ATTRIBUTE.getKey(Attributes.ATTACK_DAMAGE.value());
        // Keeps the current values of both race fields so the `finally` can put them back, even
        // when they were null.
        Double previousOld = FrameworkControl.rules().get(oldKey, field);
        Double previousNew = FrameworkControl.rules().get(newKey, field);
        try {
            // With AI off and invulnerability on, the fixture stays in place and alive at the
            // spawn position while the checks run.
            owner.setNoAi(true); owner.setInvulnerable(true);
            var pos = server.overworld().getSharedSpawnPos();
            owner.setPos(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D);
            check(server.overworld().addFreshEntity(owner), "production evolution fixture enters native entity lifecycle");
            // Clears both overrides so the first evolution produces the purely native evolved
            // modifier.
            change(oldKey, field, null); change(newKey, field, null);
            check(RaceAPI.getRaceFrom(owner).setRace(human, false), "production native Human assignment executes");
            check(RaceHelper.evolveRace(owner, enlightened, false, true), "production native baseline evolution executes");
            var attribute = owner.getAttribute(Attributes.ATTACK_DAMAGE);
            // The evolved modifier is looked up by the Human race's modifier id, and every later
            // comparison uses that same id.
            var modifierId = human.getAttributeModifiers().get(Attributes.ATTACK_DAMAGE).id();
            var nativeEvolved = attribute.getModifier(modifierId);
            if (nativeEvolved == null) throw new AssertionError("Missing production native evolved attack modifier");
            check(RaceAPI.getRaceFrom(owner).setRace(human, false), "production covered evolution resets to Human");
            // Sets the Human override to the native evolved amount plus 500 and refreshes, so the
            // override is in effect before evolving.
            change(oldKey, field, nativeEvolved.amount() + 500D); EntityOverrides.refreshRace(owner);
            check(attribute.getModifier(modifierId).amount() == nativeEvolved.amount() + 500D,
                    "production old race override is active before native evolution");
            // After this evolution, the modifier must equal the native evolved one and no race
            // overrides may remain recorded.
            check(RaceHelper.evolveRace(owner, enlightened, false, true), "production covered native evolution executes");
            check(attribute.getModifier(modifierId).equals(nativeEvolved)
                            && ((FrameworkControlEntityState) owner).frameworkControl$raceOverrides().isEmpty(),
                    "production native evolution cannot preserve an old configured override as new native baseline");
            check(RaceAPI.getRaceFrom(owner).setRace(human, false), "production dual covered evolution resets to Human");
            // With only the enlightened race overridden (native evolved amount plus 600), the
            // evolved modifier must carry that amount.
            change(newKey, field, nativeEvolved.amount() + 600D);
            check(RaceHelper.evolveRace(owner, enlightened, false, true), "production dual covered native evolution executes");
            check(attribute.getModifier(modifierId).amount() == nativeEvolved.amount() + 600D,
                    "production new race rule applies after complete native evolution");
            // Withdrawing the new-race override and refreshing must restore the exact native
            // evolved modifier and leave no recorded overrides.
            change(newKey, field, null); EntityOverrides.refreshRace(owner);
            check(attribute.getModifier(modifierId).equals(nativeEvolved) && ((FrameworkControlEntityState) owner).frameworkControl$raceOverrides().isEmpty(),
                    "production new race withdrawal restores actual evolved native modifier");
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_EVOLUTION_PRODUCTION_PASS baseline old_override new_override withdrawal");
        } finally {
            // The nested `finally` blocks make each restore run even if the one before it throws,
            // and the owner is always discarded last.
            try { change(newKey, field, previousNew); } finally { try { change(oldKey, field, previousOld); } finally { owner.discard(); } }
        }
    }
    /**
     * Checks two failures: a failed write must keep both the active rules and the previous file
     * bytes, and a failed reload must keep the active rules and leave the invalid file as it is.
     */
    private static void persistenceFailures(MinecraftServer server) throws Exception {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig/tensura_framework_control/rules.json");
        // Both the file bytes and the active rules are snapshotted before anything is moved.
        byte[] previous = Files.readAllBytes(file); Rules rules = FrameworkControl.rules();
        Path backup = file.resolveSibling("smoke-valid-rules.backup");
        // A backup left from an earlier run stops the test here, so that file is neither moved
        // over nor reused.
        if (Files.exists(backup)) throw new IllegalStateException("Unrestored validation backup: " + backup);
        Files.move(file, backup);
        try {
            // Replaces the rules file with a non-empty directory of the same name, so writing the
            // rules there fails with an `IOException`.
            Files.createDirectory(file); Files.writeString(file.resolve("write-blocker"), "disposable test");
            try { change("mob:minecraft:zombie", "ep_bonus", 200D); throw new AssertionError("unwritable target accepted"); }
            catch (IOException expected) { check(FrameworkControl.rules().equals(rules) && Arrays.equals(Files.readAllBytes(backup), previous), "failed actual edit preserves active and previous persisted rules"); }
        } finally { Files.deleteIfExists(file.resolve("write-blocker")); Files.deleteIfExists(file); Files.move(backup, file); }
        try {
            // Leaves broken JSON on disk; the reload must throw `IOException`, keep the rules
            // active from before, and not rewrite the file.
            Files.writeString(file, "{invalid-rules");
            try { FrameworkControl.reload(); throw new AssertionError("invalid reload accepted"); }
            catch (IOException expected) { check(FrameworkControl.rules().equals(rules) && Files.readString(file).equals("{invalid-rules"), "invalid JSON reload preserves active rules and invalid file"); }
        } finally { Files.write(file, previous); }
    }
    // Moves current-prefixed keys back to the prototype prefix, imitating data saved by the prototype.
    private static void prototypeKeys(CompoundTag tag, String... suffixes) {
        for (String suffix : suffixes) {
            String current = "tensura_framework_control_" + suffix;
            // Copies each present key to its old-prefix name and then removes the current one, so
            // only the old form remains. Absent keys are skipped.
            if (tag.contains(current)) { tag.put("tensura_nexus_" + suffix, tag.get(current).copy()); tag.remove(current); }
        }
    }
    /**
     * Every edit passes 2 as the first argument and the current revision, so a run never fails as
     * out of date. A null value removes the field's override.
     */
    private static void change(String key, String field, Double value) throws Exception { FrameworkControl.edit(2, FrameworkControl.rules().revision(), key, field, value, "runtime-smoke"); }
    /**
     * Fails fast with the label as the `AssertionError` message. Otherwise it logs the label, so
     * the log lists every check that passed in order.
     */
    private static void check(boolean condition, String label) { if (!condition) throw new AssertionError(label); FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label); }
}
