/*
 * Exercises the native Tensura learning books and learning progress against edited framework rules
 * on a live server, as a self-checking smoke run. `run` refuses to start unless the run is opted
 * in and the world is disposable, then drives each scenario in turn. Each scenario spawns an inert
 * zombie owner with `owner`, overrides per-skill rules through `change`, calls the book's own
 * learning check through `book`, and asserts through `check`, which throws on failure and logs on
 * success. All scenarios share the `owners` list and the `previous` map, so `run` can restore
 * every touched rule and remove every spawned entity afterwards.
 */
package com.garvelia.tensura_framework_control.validation;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.framework.LearningProgress;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.item.misc.BattlewillManualItem;
import io.github.manasmods.tensura.item.misc.MagicTomeItem;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class LearningBaselineSmoke {
    /**
     * Tag key under which a book-acquired instance records its initial learning goal; the checks
     * read it with `getDouble` and test for its absence on legacy data.
     */
    private static final String REQUIRED = "tensura_framework_control_learning_required";
    private LearningBaselineSmoke() {}

    /**
     * Throws `AssertionError` from the first failing check and `IllegalStateException` from the
     * guards. Cleanup in the finally blocks runs either way.
     */
    public static void run(MinecraftServer server) throws Exception {
        // Three gates must all pass: the system property must be true, the call must be on the
        // server thread, and the world folder name must start with the disposable prefix.
        if (!Boolean.getBoolean("tensura_framework_control.smoke") || !server.isSameThread()
                || !server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString()
                .startsWith("framework-control-")) {
            throw new IllegalStateException("Learning baseline smoke requires an opted-in disposable server world");
        }
        int nativeRequired = TensuraSkill.BASE_CONFIG.Learning.learningPointRequirement;
        // A goal of one or less cannot be halved and still stay at least two, so the smaller and
        // larger goal cases would not differ.
        if (nativeRequired <= 1) throw new IllegalStateException("Learning baseline smoke requires a native goal above one");
        // With a native goal of 100 this gives 50 and 200. With 3 it gives max(2, 1) = 2 and 6.
        // `multiplyExact` throws `ArithmeticException` rather than wrap on overflow.
        int lower = Math.max(2, nativeRequired / 2);
        int higher = Math.multiplyExact(nativeRequired, 2);
        // Snapshot of every entity already in the overworld, so cleanup removes only entities
        // created during the run.
        Set<UUID> original = new HashSet<>();
        server.overworld().getAllEntities().forEach(entity -> original.add(entity.getUUID()));
        // Insertion order is kept so the rules can be restored in reverse order of their first
        // edit.
        Map<Rule, Double> previous = new LinkedHashMap<>(); List<Zombie> owners = new ArrayList<>();
        try {
            Item tome = BuiltInRegistries.ITEM.get(ResourceLocation.parse("tensura:magic_tome"));
            Item manual = BuiltInRegistries.ITEM.get(ResourceLocation.parse("tensura:battlewill_manual"));
            // The registry lookups must resolve to the native book classes; `book` reflects on
            // those classes.
            check(tome instanceof MagicTomeItem && manual instanceof BattlewillManualItem, "native learning books registered");
            // The acquisition and penalty scenarios run once below and once above the native goal.
            for (int required : List.of(lower, higher)) {
                acquisition(server, owners, previous, tome, "tensura:fire", required);
                acquisition(server, owners, previous, manual, "tensura:aura_shield", required);
                penalty(server, owners, previous, required);
            }
            // Example: a native goal of 100 gives 20, and 7 gives max(2, 1) = 2.
            int duplicateGoal = Math.max(2, nativeRequired / 5);
            for (Item item : List.of(tome, manual)) {
                String id = item == tome ? "tensura:fire" : "tensura:aura_shield";
                // Runs both directions: the goal shrinks after purchase, then the goal grows after
                // purchase.
                duplicate(server, owners, previous, item, id, nativeRequired, duplicateGoal);
                duplicate(server, owners, previous, item, id, duplicateGoal, nativeRequired);
                duplicateLegacy(server, owners, previous, item, id, nativeRequired, duplicateGoal);
                duplicatePending(server, owners, previous, item, id, nativeRequired, duplicateGoal);
                duplicateCancelled(server, owners, previous, item, id, nativeRequired, duplicateGoal);
            }
            legacy(server, owners, previous, nativeRequired, lower);
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LEARNING_BASELINE_PASS magic_tome battlewill_manual smaller_goal larger_goal first_gain failure_penalty duplicate_book duplicate_rejection pending_unlock cancelled_merge legacy_nbt query_preservation");
        } finally {
            // Rules are restored in reverse, so a rule edited twice ends at the value it had
            // before the run.
            List<Rule> rules = new ArrayList<>(previous.keySet()); Collections.reverse(rules);
            // The inner finally removes entities even if a rule restore throws.
            try { for (Rule rule : rules) edit(rule, previous.get(rule)); } finally {
                for (Zombie owner : owners) owner.discard();
                // Entities are copied into a list first, so discarding does not happen inside the
                // level's own iteration.
                List<Entity> entities = new ArrayList<>(); server.overworld().getAllEntities().forEach(entities::add);
                for (Entity entity : entities) if (!original.contains(entity.getUUID())) entity.discard();
            }
        }
    }

    /**
     * Sets the goal with a multiplier of 1.0, then acquires the skill by the book. The instance
     * must start at mastery -required with the goal recorded under `REQUIRED`.
     */
    private static void acquisition(MinecraftServer server, List<Zombie> owners, Map<Rule, Double> previous, Item item, String skillId, int required) throws Exception {
        TensuraSkill skill = skill(skillId); change(previous, skill, "learning_required", (double) required); change(previous, skill, "learning_multiplier", 1.0);
        Zombie owner = owner(server, owners); check(book(item, owner, skill), "real book factory accepts " + skillId + " goal " + required);
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow();
        check(instance.getMastery() == -required && instance.getTag() != null
                && instance.getTag().getDouble(REQUIRED) == required, "real book factory records its exact initial learning goal " + skillId + " " + required);
        // Runs the read-only queries and a catalog build on the fresh instance. The serialized
        // form must then match the copy taken before them.
        CompoundTag before = instance.toNBT().copy(); skill.getAcquirementMastery(owner); skill.getLearningPointRequirement(instance, owner, 0); Catalog.build(server);
        check(instance.toNBT().equals(before), "queries preserve newly acquired book progress " + skillId);
        // With a goal of 50, one point must bring mastery from -50 to -49 and leave no excess.
        check(skill.addLearnPoint(instance, owner, 0, 1.0) && instance.getMastery() == 1 - required && LearningProgress.excess(instance) == 0,
                "first real learning gain neither invents progress nor debt " + skillId + " " + required);
    }

    /**
     * Acquires the skill at `initialRequired`, earns a few points, switches the goal to
     * `currentRequired`, then offers the book again.
     */
    private static void duplicate(MinecraftServer server, List<Zombie> owners, Map<Rule, Double> previous, Item item, String id,
            int initialRequired, int currentRequired) throws Exception {
        TensuraSkill skill = skill(id); change(previous, skill, "learning_required", (double) initialRequired); change(previous, skill, "learning_multiplier", 1.0);
        Zombie owner = owner(server, owners); check(book(item, owner, skill), "native duplicate fixture acquired " + id + " " + initialRequired);
        ManasSkillInstance existing = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow();
        // Earns below both goals, capped at 5. For 100 → 20 this is min(5, 19) = 5. For 2 → 100 it
        // is min(5, 1) = 1.
        double earned = Math.min(5, Math.min(initialRequired, currentRequired) - 1);
        check(skill.addLearnPoint(existing, owner, 0, earned), "native duplicate fixture earns real points");
        CompoundTag before = existing.toNBT().copy(); change(previous, skill, "learning_required", (double) currentRequired);
        // A second book must be refused and leave the serialized instance unchanged.
        check(!book(item, owner, skill) && existing.toNBT().equals(before), "duplicate book rejects without changing earned progress " + id + " " + initialRequired + " -> " + currentRequired);
        // Expected mastery is earned + 1 - current, clamped at 0. For 5 points and a goal of 20
        // this is -14; for 1 point and a goal of 2 it is 0.
        check(skill.addLearnPoint(existing, owner, 0, 1.0) && existing.getMastery() == Math.min(0, earned + 1 - currentRequired),
                "real learning after duplicate preserves exact earned points " + id);
    }

    /**
     * Builds an instance with no book involved, so it carries no recorded goal.
     */
    private static void duplicateLegacy(MinecraftServer server, List<Zombie> owners, Map<Rule, Double> previous, Item item,
            String id, int nativeRequired, int currentRequired) throws Exception {
        TensuraSkill skill = skill(id); change(previous, skill, "learning_required", (double) currentRequired); Zombie owner = owner(server, owners);
        // Mastery 5 - native stands for five points earned toward the native goal.
        ManasSkillInstance existing = skill.createDefaultInstance(); existing.setMastery(5.0 - nativeRequired);
        check(SkillAPI.getSkillsFrom(owner).learnSkill(existing, null), "native legacy duplicate fixture attached");
        check(existing.getTag() == null || !existing.getTag().contains(REQUIRED), "legacy duplicate fixture has no inferred baseline");
        CompoundTag before = existing.toNBT().copy();
        check(!book(item, owner, skill) && existing.toNBT().equals(before), "duplicate book preserves untagged legacy partial progress " + id);
    }

    /**
     * Earns one point short of the native goal, then lowers the goal so the earned points exceed
     * it.
     */
    private static void duplicatePending(MinecraftServer server, List<Zombie> owners, Map<Rule, Double> previous, Item item,
            String id, int nativeRequired, int currentRequired) throws Exception {
        TensuraSkill skill = skill(id); change(previous, skill, "learning_required", (double) nativeRequired); Zombie owner = owner(server, owners);
        check(book(item, owner, skill), "native pending-unlock duplicate fixture acquired");
        ManasSkillInstance existing = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow();
        check(skill.addLearnPoint(existing, owner, 0, nativeRequired - 1.0), "native pending-unlock fixture earns real points");
        // `prepare` applies the lowered goal. Mastery must stay negative while the overshoot is
        // kept as excess rather than lost.
        change(previous, skill, "learning_required", (double) currentRequired); LearningProgress.prepare(existing);
        check(existing.getMastery() < 0 && LearningProgress.excess(existing) > 0, "pending native unlock preserves excess earned points");
        CompoundTag before = existing.toNBT().copy();
        check(!book(item, owner, skill) && existing.toNBT().equals(before), "duplicate book preserves progress awaiting a native unlock " + id);
    }

    /**
     * A duplicate book is first vetoed by the unlock event, then accepted.
     */
    private static void duplicateCancelled(MinecraftServer server, List<Zombie> owners, Map<Rule, Double> previous, Item item,
            String id, int nativeRequired, int currentRequired) throws Exception {
        TensuraSkill skill = skill(id); change(previous, skill, "learning_required", (double) nativeRequired); Zombie owner = owner(server, owners);
        check(book(item, owner, skill), "native cancelled-merge fixture acquired");
        // Mastery is pushed 3 below the native goal, so the accepted merge can be checked for
        // resetting it.
        ManasSkillInstance existing = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow(); existing.setMastery(-nativeRequired - 3.0);
        change(previous, skill, "learning_required", (double) currentRequired); CompoundTag before = existing.toNBT().copy();
        // An array lets the lambda read a flag that the finally block can clear.
        final boolean[] reject = {true};
        // Interrupts only unlocks for this owner while the flag is set. After the finally block
        // the listener stays registered but always passes.
        SkillEvents.UNLOCK_SKILL.register((candidate, entity, message) -> reject[0] && entity == owner ? EventResult.interruptFalse() : EventResult.pass());
        try { check(!book(item, owner, skill) && existing.toNBT().equals(before), "cancelled native duplicate merge leaves the live instance unchanged " + id);
        } finally { reject[0] = false; }
        // The accepted merge leaves mastery at -native and records the native goal, discarding the
        // extra 3 below it.
        check(book(item, owner, skill) && existing.getMastery() == -nativeRequired && existing.getTag().getDouble(REQUIRED) == nativeRequired,
                "accepted native duplicate merges zero earned points in the existing baseline " + id);
        // After the goal change, one point must give 1 - current; for a current goal of 20 that is
        // -19.
        check(skill.addLearnPoint(existing, owner, 0, 1.0) && existing.getMastery() == 1 - currentRequired, "accepted native duplicate cannot invent progress after rule changes " + id);
    }

    // Invokes the book item's private learning check reflectively.
    private static boolean book(Item item, LivingEntity owner, io.github.manasmods.manascore.skill.api.ManasSkill skill) throws Exception {
        // `getDeclaredMethod` finds only a method declared on the item's exact class.
        // `setAccessible` is needed because `canLearnSkill` is private, and a null result counts
        // as false.
        Method factory = item.getClass().getDeclaredMethod("canLearnSkill", LivingEntity.class, io.github.manasmods.manascore.skill.api.ManasSkill.class);
        factory.setAccessible(true); return Boolean.TRUE.equals(factory.invoke(item, owner, skill));
    }

    /**
     * Shows that partial legacy progress survives NBT round trips and queries, and is rebased only
     * by `prepare`.
     */
    private static void legacy(MinecraftServer server, List<Zombie> owners, Map<Rule, Double> previous, int nativeRequired, int required) throws Exception {
        TensuraSkill skill = skill("tensura:fire"); change(previous, skill, "learning_required", (double) required); Zombie owner = owner(server, owners);
        // With a native goal of 100, earned is 25 and mastery is -75.
        ManasSkillInstance source = skill.createDefaultInstance(); double earned = nativeRequired / 4.0; source.setMastery(earned - nativeRequired);
        // Round-trips through NBT; the result must have a tag but no recorded goal.
        ManasSkillInstance restored = ManasSkillInstance.fromNBT(source.toNBT());
        check(restored.getMastery() == source.getMastery() && restored.getTag() != null && !restored.getTag().contains(REQUIRED),
                "legacy partial-learning NBT keeps its remaining points without a guessed baseline");
        CompoundTag before = restored.toNBT().copy(); skill.getAcquirementMastery(owner); skill.getLearningPointRequirement(restored, owner, 0); Catalog.build(server);
        // Read-only queries must not write metadata; only the explicit `prepare` may.
        check(restored.toNBT().equals(before), "queries never initialize legacy learning metadata"); LearningProgress.prepare(restored);
        // With earned 25 and a new goal of 50, mastery must become -25 with no excess.
        check(restored.getMastery() == earned - required && LearningProgress.excess(restored) == 0, "actual legacy learning rebase preserves previously earned native points");
    }

    /**
     * Forces a guaranteed failure penalty during learning activation. Mastery must not fall below
     * the -required floor.
     */
    private static void penalty(MinecraftServer server, List<Zombie> owners, Map<Rule, Double> previous, int required) throws Exception {
        TensuraSkill skill = skill("tensura:fire"); change(previous, skill, "learning_required", (double) required); change(previous, skill, "learning_multiplier", 1.0);
        Zombie owner = owner(server, owners); ManasSkillInstance instance = skill.createLearningInstance(owner);
        check(SkillAPI.getSkillsFrom(owner).learnSkill(instance, null), "native penalty fixture attached");
        // The skill goes into ability slot 0, which `startHoldSkill` then activates. The
        // learning-gain attribute base is forced to 1.0 through the mixin accessor.
        TensuraStorages.getAbilityFrom(owner).setAbilitySlot(0, skill, 0); var attribute = owner.getAttribute(TensuraAttributes.ABILITY_LEARNING_GAIN);
        if (attribute == null) throw new AssertionError("Missing native learning-gain attribute");
        var access = (FrameworkControlAttributeAccess) attribute; access.frameworkControl$base(1.0); access.frameworkControl$dirty();
        var learning = TensuraSkill.BASE_CONFIG.Learning;
        // The shared config fields are saved so the finally block can put them back for other
        // code.
        int minBonus = learning.minBonus, maxBonus = learning.maxBonus;
        int minPenalty = learning.failingPenaltyMin, maxPenalty = learning.failingPenaltyMax, level = learning.failingPenaltyLevel;
        double chance = learning.failingPenaltyChance;
        try {
            // No bonus, a fixed penalty of 3, a certain chance, and a fixed seed make the outcome
            // repeatable.
            learning.minBonus = 0; learning.maxBonus = 0; learning.failingPenaltyMin = 3; learning.failingPenaltyMax = 3;
            learning.failingPenaltyChance = 1.0; learning.failingPenaltyLevel = 1; owner.getRandom().setSeed(0L);
            check(!SkillAPI.getSkillsFrom(owner).startHoldSkill(instance, 0, 0), "real learning activation remains interrupted");
            // A penalty of 3 would drop mastery below -required, so it must stay at -required
            // while effects are still applied.
            check(instance.getMastery() == -required && !owner.getActiveEffects().isEmpty(), "real learning penalty respects the configured floor "
                    + required + " mastery=" + instance.getMastery() + " effects=" + owner.getActiveEffects().size());
        } finally {
            learning.minBonus = minBonus; learning.maxBonus = maxBonus; learning.failingPenaltyMin = minPenalty;
            learning.failingPenaltyMax = maxPenalty; learning.failingPenaltyChance = chance; learning.failingPenaltyLevel = level;
        }
    }

    private static TensuraSkill skill(String id) {
        // An absent entry or a non-Tensura skill fails the run.
        if (SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)) instanceof TensuraSkill skill) return skill;
        throw new AssertionError("Missing native learning fixture " + id);
    }

    private static Zombie owner(MinecraftServer server, List<Zombie> owners) {
        // The owner is added to `owners` before spawning, so cleanup covers it even if the next
        // checks fail.
        Zombie owner = EntityType.ZOMBIE.create(server.overworld()); if (owner == null) throw new AssertionError("No learning smoke owner"); owners.add(owner);
        // No AI and required persistence keep the owner still and present, placed three blocks
        // above the shared spawn center.
        owner.setNoAi(true); owner.setPersistenceRequired(); owner.setPos(server.overworld().getSharedSpawnPos().getCenter().add(0, 3, 0));
        check(server.overworld().addFreshEntity(owner), "native learning owner initialized");
        // Raises the max aura and magicule attribute bases to one million.
        for (Holder<net.minecraft.world.entity.ai.attributes.Attribute> holder : List.of(TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_MAGICULE)) {
            var attribute = owner.getAttribute(holder); if (attribute == null) throw new AssertionError("Missing learning energy attribute");
            var access = (FrameworkControlAttributeAccess) attribute; access.frameworkControl$base(1_000_000.0); access.frameworkControl$dirty();
        }
        // Fills current aura and magicule to one million, matching the raised maximums.
        var existence = TensuraStorages.getExistenceFrom(owner); existence.setAura(1_000_000.0); existence.setMagicule(1_000_000.0); existence.markDirty(); return owner;
    }

    /**
     * Records a rule's value only on its first edit, so restoring returns the value from before
     * the run even after several edits.
     */
    private static void change(Map<Rule, Double> previous, ManasSkill skill, String field, Double value) throws Exception {
        Rule rule = new Rule("skill:" + skill.getRegistryName(), field);
        if (!previous.containsKey(rule)) previous.put(rule, FrameworkControl.rules().get(rule.entry(), rule.field())); edit(rule, value);
    }
    /**
     * Supplies the current rules revision on every call, so each edit is applied against the
     * latest state.
     */
    private static void edit(Rule rule, Double value) throws Exception { FrameworkControl.edit(2, FrameworkControl.rules().revision(), rule.entry(), rule.field(), value, "learning-baseline-smoke"); }
    /**
     * Throws with the label on failure; on success, logs the label as a pass.
     */
    private static void check(boolean condition, String label) { if (!condition) throw new AssertionError(label); FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label); }
    /**
     * Record equality lets the same entry and field pair match as one map key.
     */
    private record Rule(String entry, String field) {}
}
