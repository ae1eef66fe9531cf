/*
 * Counts mastery rewards per skill instance in REWARDS, but rewardObserved counts only instances
 * that run registered beforehand. run validates the environment, picks a fixture skill, attaches
 * an instance to a temporary AI-less zombie, then alternates rule edits, reloads and mastery gains
 * while checking mastery, the tracking tag, ProgressHooks.rewardAllowed and the reward count.
 * change saves each rule's value before its first edit, and the finally block restores those
 * values in reverse order, then clears REWARDS and discards the zombie even if restoring fails.
 */
package com.garvelia.tensura_framework_control.validation;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.server.MinecraftServer;

/**
 * Exercises the framework mastery hook through a real in-flight learning increment, then verifies
 * unrelated edits, reloads, increased goals, NBT restoration, and legacy persisted skills.
 */
public final class MasteryRewardSmoke {
    /**
     * Boolean key in the instance tag that marks an instance as tracked for rewards.
     */
    private static final String TRACKED = "tensura_framework_control_reward_tracking";
    /**
     * Identity keys keep a restored copy's count separate from the original even when their state
     * is equal.
     */
    private static final Map<ManasSkillInstance, Integer> REWARDS = new IdentityHashMap<>();

    private record Rule(String entry, String field) {}

    private MasteryRewardSmoke() {}

    public static void rewardObserved(ManasSkillInstance instance) {
        // Unregistered instances are ignored; registered ones gain one per call.
        if (REWARDS.containsKey(instance)) REWARDS.merge(instance, 1, Integer::sum);
    }

    public static void run(MinecraftServer server) throws Exception {
        // Needs the opt-in system property, the server thread, and a world folder named with the
        // disposable prefix.
        if (!Boolean.getBoolean("tensura_framework_control.smoke") || !server.isSameThread()
            || !server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                .getFileName().toString().startsWith("framework-control-")) {
            throw new IllegalStateException(
                "Mastery reward smoke requires an opted-in disposable server world");
        }
        Zombie owner = EntityType.ZOMBIE.create(
            server.overworld());
        // EntityType.create can return null, so there is no owner to clean up and nothing is
        // edited.
        if (owner == null) throw new AssertionError("No mastery reward smoke owner");
        // Insertion order records first-edit order, which the cleanup reverses.
        Map<Rule, Double> previous = new LinkedHashMap<>();
        try {
            owner.setNoAi(true);
            owner.setPersistenceRequired();
            owner.setPos(server.overworld().getSharedSpawnPos()
                .getCenter().add(0.0D, 3.0D, 0.0D));
            check(server.overworld().addFreshEntity(owner),
                "native mastery reward owner initialized");
            TensuraSkill skill = fixture(server, owner);
            // Goal 1000 with multiplier 1, so adding 500 points gives the 500 mastery the next
            // check expects.
            change(previous, skill, "mastery_required", 1_000D);
            change(previous, skill, "mastery_multiplier", 1D);
            ManasSkillInstance instance = skill.createDefaultInstance();
            // Registered at zero before learning so any reward issued from then on is counted.
            REWARDS.put(instance, 0);
            check(SkillAPI.getSkillsFrom(owner).learnSkill(instance, null),
                "native mastery reward fixture attached");
            skill.addMasteryPoint(instance, owner, 500D);
            check(instance.getMastery() == 500D && instance.getTag().getBoolean(TRACKED)
                    && ProgressHooks.rewardAllowed(instance) && rewards(instance) == 0,
                "actual mastery gain tracks an unrewarded partial instance");

            // Goal 100 puts the 500-mastery instance past its goal without crossing it by a gain,
            // so no reward may appear.
            change(previous, skill, "mastery_required", 100D);
            check(instance.isMastered(owner) && ProgressHooks.rewardAllowed(instance)
                    && rewards(instance) == 0,
                "lowering a goal does not infer an unissued mastery reward");
            change(previous, skill, "cd.0", 17D);
            check(ProgressHooks.rewardAllowed(instance) && rewards(instance) == 0
                    && instance.getMastery() == 500D,
                "unrelated numeric edit preserves a tracked unrewarded instance");
            FrameworkControl.reload();
            check(ProgressHooks.rewardAllowed(instance) && rewards(instance) == 0
                    && instance.getMastery() == 500D,
                "reload under a temporarily lower goal never marks an unissued reward");

            // Back at goal 1000, adding 500 crosses it by a real gain: one reward, after which
            // rewardAllowed is false.
            change(previous, skill, "mastery_required", 1_000D);
            skill.addMasteryPoint(instance, owner, 500D);
            check(instance.getMastery() == 1_000D && !ProgressHooks.rewardAllowed(instance)
                    && rewards(instance) == 1,
                "restored goal permits the first actual mastery reward exactly once");
            FrameworkControl.reload();
            // Goal 2000, reached by adding 1000: the count stays at 1 because the ledger already
            // holds a reward.
            change(previous, skill, "mastery_required", 2_000D);
            skill.addMasteryPoint(instance, owner, 1_000D);
            check(instance.getMastery() == 2_000D && rewards(instance) == 1,
                "reload and a raised goal preserve the already issued reward ledger");

            // The NBT round trip yields a distinct instance that is registered with its own zero
            // count.
            ManasSkillInstance restored = ManasSkillInstance.fromNBT(instance.toNBT());
            REWARDS.put(restored, 0);
            check(restored.getMastery() == 2_000D && !ProgressHooks.rewardAllowed(restored),
                "tracked rewarded NBT restores existing progress and the actual reward ledger");
            // Goal 3000 reached on the restored copy: its count stays 0 and the original's stays
            // 1.
            change(previous, skill, "mastery_required", 3_000D);
            skill.addMasteryPoint(restored, owner, 1_000D);
            check(restored.getMastery() == 3_000D && rewards(restored) == 0
                    && rewards(instance) == 1,
                "restored reward ledger prevents a second native reward after a higher goal");
            legacy(previous, skill);
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_MASTERY_REWARD_PASS tracked_unrewarded lower_goal unrelated_edit restore_first_reward reload_once legacy_native_goal nbt_preserved");
        } finally {
            // Reversing first-edit order puts each touched rule back to the value it had before
            // the run.
            List<Rule> rules = new ArrayList<>(previous.keySet());
            Collections.reverse(rules);
            try {
                for (Rule rule : rules) edit(rule, previous.get(rule));
            } finally {
                REWARDS.clear();
                owner.discard();
            }
        }
    }

    private static void legacy(Map<Rule, Double> previous, TensuraSkill skill)
        throws Exception {
        // A native goal above 1 keeps half of it distinct from both override values used below.
        int nativeGoal = FrameworkHooks.nativeMastery(skill);
        check(nativeGoal > 1, "native mastery fixture has a positive legacy threshold");
        // E.g. native goal 100 gives partial mastery 50: past the override goal of 1 but below
        // native, so the restored instance must still allow a reward and gain the tracking tag.
        change(previous, skill, "mastery_required", 1D);
        ManasSkillInstance partial = skill.createDefaultInstance();
        partial.setMastery(nativeGoal / 2D);
        CompoundTag partialNbt = partial.toNBT();
        ManasSkillInstance restoredPartial = ManasSkillInstance.fromNBT(partialNbt);
        check(restoredPartial.getMastery() == partial.getMastery()
                && ProgressHooks.rewardAllowed(restoredPartial)
                && restoredPartial.getTag().getBoolean(TRACKED),
            "untracked legacy NBT infers against native goal rather than a lower override");

        // With the override raised to 1,000,000, an instance at exactly the native goal must still
        // count as already rewarded.
        change(previous, skill, "mastery_required", 1_000_000D);
        ManasSkillInstance complete = skill.createDefaultInstance();
        complete.setMastery(nativeGoal);
        ManasSkillInstance restoredComplete = ManasSkillInstance.fromNBT(complete.toNBT());
        check(restoredComplete.getMastery() == nativeGoal
                && !ProgressHooks.rewardAllowed(restoredComplete),
            "already mastered legacy NBT keeps its native reward despite a higher override");
    }

    private static TensuraSkill fixture(MinecraftServer server, LivingEntity owner)
        throws Exception {
        SkillStorage storage = SkillAPI.getSkillsFrom(owner);
        List<CatalogEntry> catalog = Catalog.build(server);
        for (ManasSkill candidate : SkillAPI.getSkillRegistry()) {
            // Skips non-Tensura skills, skills the owner already has, subclasses that override
            // addMasteryPoint, and native goals of 1 or less.
            if (!(candidate instanceof TensuraSkill skill) || storage.getSkill(candidate)
                .isPresent() || skill.getClass().getMethod("addMasteryPoint",
                    ManasSkillInstance.class, LivingEntity.class, double.class)
                        .getDeclaringClass() != TensuraSkill.class
                || FrameworkHooks.nativeMastery(candidate) <= 1) continue;
            String key = FrameworkHooks.key(candidate);
            // A candidate missing from the catalog throws here instead of being skipped.
            CatalogEntry row = catalog.stream().filter(entry -> entry.key().equals(key))
                .findFirst().orElseThrow();
            // All three fields the run edits must be editable for this skill.
            if (row.fields().stream().anyMatch(field -> field.key().equals("mastery_required")
                    && field.editable())
                && row.fields().stream().anyMatch(field -> field.key()
                    .equals("mastery_multiplier") && field.editable())
                && row.fields().stream().anyMatch(field -> field.key().equals("cd.0")
                    && field.editable())) {
                return skill;
            }
        }
        throw new AssertionError("No common Tensura mastery reward fixture available");
    }

    /**
     * Unregistered instances read as zero rewards.
     */
    private static int rewards(ManasSkillInstance instance) {
        return REWARDS.getOrDefault(instance, 0);
    }

    private static void change(Map<Rule, Double> previous, ManasSkill skill, String field,
        Double value) throws Exception {
        Rule rule = new Rule(FrameworkHooks.key(skill), field);
        // Only the value before the first edit is kept, so repeated changes still restore to the
        // pre-run state.
        if (!previous.containsKey(rule)) {
            previous.put(rule, FrameworkControl.rules().get(rule.entry(), rule.field()));
        }
        edit(rule, value);
    }

    private static void edit(Rule rule, Double value) throws Exception {
        // Uses the current revision, so the edit is never stale, at permission level 2 with the
        // smoke's source label.
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), rule.entry(), rule.field(),
            value, "mastery-reward-smoke");
    }

    /**
     * Throws AssertionError with the label on failure; otherwise logs it as passed.
     */
    private static void check(boolean condition, String label) {
        if (!condition) throw new AssertionError(label);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }
}
