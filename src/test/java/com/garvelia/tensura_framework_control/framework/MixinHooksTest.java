/*
 * Exercises each framework rule by calling the hook a mixin would call, at the point where it
 * would call it, against the GameFixture server. Rules are edited through FrameworkControl, each
 * edit passing the revision read just before it. The results are then observed through
 * FrameworkHooks, ProgressHooks, LearningProgress, SkillEnergyHooks, RaceSkillHooks, MobSkillHooks
 * and EntityOverrides. HookedRace and transition route race calls the way the race mixins do.
 * Several tests undo their changes, by setting a field to null or by resetting a race or mob
 * roster, so later tests meet the native values.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.GameFixture;
import com.garvelia.tensura_framework_control.GameFixture.LedgerZombie;
import com.garvelia.tensura_framework_control.compat.LegacyIdentity;
import com.mojang.authlib.GameProfile;
import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.DefaultRace;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.DoubleSupplier;
import java.util.function.IntToDoubleFunction;

import static com.garvelia.tensura_framework_control.framework.SkillEnergyHooks.Channel.AURA;
import static com.garvelia.tensura_framework_control.framework.SkillEnergyHooks.Channel.MAGICULE;
import static org.junit.jupiter.api.Assertions.*;

/** Each rule through the hook its mixin calls, where the mixin calls it. */
class MixinHooksTest {
    @BeforeEach void started() { GameFixture.server(); }

    private static long rev() { return FrameworkControl.rules().revision(); }
    /**
     * Edits one field of an entry's rules; a null value clears the field, as the energy test shows
     * by getting the native cost back.
     */
    private static void set(String entry, String field, Double value) throws Exception { FrameworkControl.edit(2, rev(), entry, field, value, "op"); }

    private static ManasSkill skill(String id) { return SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id)); }
    private static ManasRace race(String id) { return RaceAPI.getRaceRegistry().get(ResourceLocation.parse(id)); }
    private static boolean has(LivingEntity entity, String id) { return SkillAPI.getSkillsFrom(entity).getSkill(ResourceLocation.parse(id)).isPresent(); }

    /** Routed through RaceSkillHooks as RaceSkillGrantMixin and RaceSkillInstanceMixin route it. */
    private static final class HookedRace extends ManasRaceInstance {
        HookedRace(String id) { super(race(id)); }
        /**
         * The native intrinsic list is computed first and passed to the hook, whose returned list
         * is the one used.
         */
        @Override public List<ManasSkill> getIntrinsicSkills(LivingEntity owner) { return RaceSkillHooks.intrinsic(this, owner, super.getIntrinsicSkills(owner)); }
        /**
         * The native learning runs as a callback inside RaceSkillHooks.change, the same scope the
         * learnable test wraps around the native learnable list.
         */
        @Override public void learnIntrinsicSkills(LivingEntity owner) { RaceSkillHooks.change(this, owner, () -> super.learnIntrinsicSkills(owner)); }
        @Override public boolean isIntrinsicSkill(LivingEntity owner, ManasSkill skill) {
            // A null decision means no configured answer, so the native check decides; otherwise
            // the configured answer wins.
            Boolean configured = RaceSkillHooks.intrinsicDecision(this, skill);
            return configured == null ? super.isIntrinsicSkill(owner, skill) : configured;
        }
    }

    /** As RaceStorageMixin and RaceEvolutionMixin scope a race change. */
    private static void transition(LivingEntity entity, Runnable change) {
        // Only a call that opened the transition scope ends it, and the finally block ends it even
        // if the change throws.
        boolean scoped = EntityOverrides.beginRaceTransition(entity);
        try { change.run(); } finally { if (scoped) EntityOverrides.endRaceTransition(entity); }
    }

    @Test
    void masteryGoalAndRewardOnce() throws Exception {
        ManasSkill sage = skill("tensura:great_sage");
        // The hook is passed the native maximum and returns 1000 until mastery_required is set to
        // 50.
        assertEquals(1000, FrameworkHooks.maxMastery(sage, sage.getMaxMastery()));
        set("skill:tensura:great_sage", "mastery_required", 50.0);
        assertEquals(50, FrameworkHooks.maxMastery(sage, sage.getMaxMastery()));

        ManasSkillInstance instance = sage.createDefaultInstance();
        // The reward is allowed once: marking it blocks it again, the mark survives an NBT round
        // trip, and migrate blocks it for an instance already at the native goal of 1000.
        assertTrue(ProgressHooks.rewardAllowed(instance));
        ProgressHooks.markRewarded(instance);
        assertFalse(ProgressHooks.rewardAllowed(instance));
        assertFalse(ProgressHooks.rewardAllowed(ManasSkillInstance.fromNBT(instance.toNBT())), "saved with the skill");
        ManasSkillInstance mastered = sage.createDefaultInstance();
        mastered.setMastery(1000);
        ProgressHooks.migrate(mastered);
        assertFalse(ProgressHooks.rewardAllowed(mastered), "loaded at the native goal");
    }

    @Test
    void legacySaveDataIsImportedOnLoad() {
        ManasSkillInstance instance = skill("tensura:great_sage").createDefaultInstance();
        // A flag saved under the legacy id is absorbed by migrate, which blocks the reward and
        // removes the old key; the legacy EP bonus of 40 is likewise read back from an entity tag.
        instance.getOrCreateTag().putBoolean(LegacyIdentity.OLD_ID + "_mastery_rewarded", true);
        ProgressHooks.migrate(instance); // SkillInstanceMixin, after deserialize
        assertFalse(ProgressHooks.rewardAllowed(instance));
        assertFalse(instance.getTag().contains(LegacyIdentity.OLD_ID + "_mastery_rewarded"));
        CompoundTag entity = new CompoundTag();
        entity.putDouble(LegacyIdentity.OLD_ID + "_ep_bonus", 40.0);
        assertEquals(40.0, LegacyIdentity.readAppliedEP(entity)); // LivingEntityMixin, on read
    }

    @Test
    void learningGoalRebasesProgress() throws Exception {
        TensuraSkill sense = (TensuraSkill) skill("tensura:magic_sense");
        ManasSkillInstance instance = sense.createLearningInstance(new LedgerZombie());
        LearningProgress.created(instance);
        // Sixty points of progress are made before the goal is set to 50; prepare then puts
        // mastery just under zero, still learning at the goal, and keeps the surplus 60 − 50 = 10
        // as excess until committed clears it.
        instance.setMastery(instance.getMastery() + 60);
        set("skill:tensura:magic_sense", "learning_required", 50.0);
        LearningProgress.prepare(instance);
        assertTrue(instance.getMastery() < 0 && instance.getMastery() > -1e-6, "still learning, at the goal");
        assertEquals(10.0, LearningProgress.excess(instance), 1e-6);
        LearningProgress.committed(instance);
        assertEquals(0.0, LearningProgress.excess(instance));
        ManasSkillInstance acquired = sense.createLearningInstance(new LedgerZombie());
        LearningProgress.created(acquired);
        // A new learning instance merged into the held one starts at −50, matching the held
        // skill's learning goal of 50.
        assertEquals(-50.0, LearningProgress.acquisitionForMerge(acquired, instance).getMastery(), "a new acquisition in the held skill's goal");
    }

    @Test
    void cooldownRewritesCastsAndAssignmentsNotCountdown() throws Exception {
        ManasSkill flame = skill("tensura:black_flame");
        ManasSkillInstance held = flame.createDefaultInstance(), loose = flame.createDefaultInstance();
        assertTrue(SkillAPI.getSkillsFrom(new LedgerZombie()).learnSkill(held));
        set("skill:tensura:black_flame", "cd.1", 7.0);
        // With cd.1 at 7, mode 1 of the held skill goes from 10 to 7, mode 0 keeps 10, and the
        // unheld copy keeps 10 unless it is the one being cast.
        assertEquals(7, FrameworkHooks.cooldown(held, 10, 1), "assignment to a held skill");
        assertEquals(10, FrameworkHooks.cooldown(held, 10, 0), "other modes");
        assertEquals(10, FrameworkHooks.cooldown(loose, 10, 1), "a copy nobody holds");
        FrameworkHooks.enter(loose, FrameworkHooks.Invocation.PRESSED);
        try { assertEquals(7, FrameworkHooks.cooldown(loose, 10, 1), "the cast in progress"); } finally { FrameworkHooks.exit(); }
        // Inside a countdown scope the value passes through unchanged, so 6 stays 6, and the
        // action given to rewritten also gets 10 back unchanged.
        FrameworkHooks.enterCountdown();
        try { assertEquals(6, FrameworkHooks.cooldown(held, 6, 1)); } finally { FrameworkHooks.exit(); }
        FrameworkHooks.rewritten(() -> assertEquals(10, FrameworkHooks.cooldown(held, 10, 1)));
        set("skill:tensura:black_flame", "cd.1", null);
    }

    @Test
    void energyOverrideAndMultiplierSetThePaidCost() throws Exception {
        LedgerZombie zombie = new LedgerZombie();
        TensuraSkill flame = (TensuraSkill) skill("tensura:black_flame");
        ManasSkillInstance instance = flame.createDefaultInstance();
        double nativeCost = flame.getMagiculeCost(zombie, instance, 1);
        // the dispatcher pays the hooked cost times its call multiplier
        IntToDoubleFunction paid = mode -> 2 * SkillEnergyHooks.paymentCost(flame, zombie, instance, mode, 2f, MAGICULE, flame.getMagiculeCost(zombie, instance, mode));
        // With no rule the payment is native × 2; an override of 40 pays 80; a 0.5 multiplier on
        // top pays 40 × 0.5 × 2 = 40; removing the override leaves native × 0.5 × 2, which is the
        // native cost.
        assertEquals(nativeCost * 2, paid.applyAsDouble(1));
        set("skill:tensura:black_flame", "energy_magicule.1", 40.0);
        assertEquals(80.0, paid.applyAsDouble(1));
        set("skill:tensura:black_flame", "energy_magicule_multiplier.1", 0.5);
        assertEquals(40.0, paid.applyAsDouble(1));
        set("skill:tensura:black_flame", "energy_magicule.1", null);
        assertEquals(nativeCost, paid.applyAsDouble(1));
        set("skill:tensura:black_flame", "energy_aura.1", 12.0);
        // The aura replacement returns the configured 12.0 as it is, even though 2f is passed as
        // the multiplier.
        assertEquals(12.0, SkillEnergyHooks.replacementAuraCost(flame, zombie, instance, 1, 2f));
        set("skill:tensura:black_flame", "energy_aura.1", null);
    }

    @Test
    void raceRosterAtRaceChange() throws Exception {
        FrameworkControl.editRaceSkill(2, rev(), "race:tensura:slime", "intrinsic", "include", "tensura:predator", "op");
        FrameworkControl.editRaceSkill(2, rev(), "race:tensura:slime", "intrinsic", "exclude", "tensura:self_regeneration", "op");
        LedgerZombie zombie = new LedgerZombie();
        var slime = new HookedRace("tensura:slime");
        assertTrue(RaceAPI.getRaceFrom(zombie).setRace(slime, false, false, null));
        // Setting the race grants the native absorb_and_dissolve plus the included predator, and
        // withholds the excluded self_regeneration.
        assertTrue(has(zombie, "tensura:absorb_and_dissolve") && has(zombie, "tensura:predator"));
        assertFalse(has(zombie, "tensura:self_regeneration"));
        // After the roster is reset, the race instance still answers with the policy that was in
        // force when the race was set.
        FrameworkControl.resetRaceSkills(2, rev(), "race:tensura:slime", "op");
        assertTrue(slime.isIntrinsicSkill(zombie, skill("tensura:predator")), "the policy as it was at the change");
        assertFalse(slime.isIntrinsicSkill(zombie, skill("tensura:self_regeneration")));
    }

    @Test
    void raceLearnableRosterReplacesTheNativeList() throws Exception {
        FrameworkControl.editRaceSkill(2, rev(), "race:tensura:human", "learnable", "include", "tensura:magic_sense", "op");
        FrameworkControl.editRaceSkill(2, rev(), "race:tensura:human", "learnable", "exclude", "tensura:cold_resistance", "op");
        LedgerZombie zombie = new LedgerZombie();
        var human = new HookedRace("tensura:human");
        List<TensuraSkill> offered = new ArrayList<>();
        // RaceSkillLearningMixin wraps the native list inside the grant that RaceSkillGrantMixin scopes
        RaceSkillHooks.change(human, zombie, () -> offered.addAll(
                RaceSkillHooks.learnable(human, zombie, ((TensuraRace) human.getRace()).getIntrinsicLearnable(human, zombie))));
        // The native learnable list is replaced outright: only the included magic_sense is
        // offered.
        assertEquals(List.of(skill("tensura:magic_sense")), offered);
        FrameworkControl.resetRaceSkills(2, rev(), "race:tensura:human", "op");
    }

    @Test
    void raceRosterGrantedAgainOnTheTickAfterRespawn() throws Exception {
        FrameworkControl.editRaceSkill(2, rev(), "race:tensura:slime", "intrinsic", "include", "tensura:predator", "op");
        MinecraftServer server = GameFixture.server();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Dev"), ClientInformation.createDefault());
        server.getPlayerList().getPlayers().add(player);
        ServerPlayer respawned = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
        assertTrue(RaceAPI.getRaceFrom(respawned).setRace(race("tensura:slime").createDefaultInstance(), false, false, null)); // the race outlives death
        // The roster grant is not made at setRace for the respawned player; one server tick later
        // the included predator is present.
        assertFalse(has(respawned, "tensura:predator"));
        server.tickServer(() -> true); // RaceRespawnQueue
        assertTrue(has(respawned, "tensura:predator"));
        FrameworkControl.resetRaceSkills(2, rev(), "race:tensura:slime", "op");
    }

    @Test
    void mobRosterOnFreshSpawnsOnly() throws Exception {
        FrameworkControl.editMobSkill(2, rev(), "mob:minecraft:zombie", "intrinsic", "include", "tensura:magic_sense", "op");
        LedgerZombie spawned = new LedgerZombie(), loaded = new LedgerZombie();
        // Both zombies first read an empty mob-skill tag; only the one passed to fresh and then
        // added to the world gets the roster skill, while the one only initialized, as after a
        // load, does not.
        spawned.frameworkControl$mobSkills().loaded(new CompoundTag(), "minecraft:zombie"); // read from a spawn egg's tag, without the policy
        MobSkillHooks.fresh(spawned); // MobSkillSpawnMixin, at addFreshEntity
        assertTrue(GameFixture.server().overworld().addFreshEntity(spawned));
        assertTrue(has(spawned, "tensura:magic_sense"));
        loaded.frameworkControl$mobSkills().loaded(new CompoundTag(), "minecraft:zombie"); // MobSkillEntityMixin on read
        MobSkillHooks.initialized(loaded);
        assertFalse(has(loaded, "tensura:magic_sense"), "a mob read from disk keeps its skills");
        FrameworkControl.resetMobSkills(2, rev(), "mob:minecraft:zombie", "op");
    }

    @Test
    void raceOverrideReleasedAcrossEvolution() throws Exception {
        String attack = "attribute.minecraft:generic.attack_damage";
        LedgerZombie zombie = new LedgerZombie();
        // Reads the amount of the race modifier on attack damage; the assertions expect 1.0 for
        // human, 3.0 for enlightened_human, or whatever override is configured.
        DoubleSupplier modifier = () -> zombie.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(TensuraRace.DEFAULT_RACE_ID).amount();
        ManasRace human = race("tensura:human");
        set("race:tensura:human", "aura_max", 500.0);
        assertEquals(Pair.of(100.0, 500.0), EntityOverrides.range(human, ((DefaultRace) human).getBaseAuraRange(), "aura"));
        set("race:tensura:human", attack, 10.0);
        transition(zombie, () -> RaceAPI.getRaceFrom(zombie).setRace(human.createDefaultInstance(), false, false, null));
        assertEquals(10.0, modifier.getAsDouble());
        // Around the reset the native 1.0 is back in place, and afterRaceReset restores the 10.0
        // override.
        EntityOverrides.beforeRaceReset(zombie); // RaceResetMixin around resetExistenceData
        assertEquals(1.0, modifier.getAsDouble(), "the reset sees the native value");
        EntityOverrides.afterRaceReset(zombie);
        assertEquals(10.0, modifier.getAsDouble());
        // During a transition the native 1.0 stays even through a tick, and the evolution to
        // enlightened_human happens inside it; the human override does not carry over, leaving
        // that race's own 3.0.
        transition(zombie, () -> {
            assertEquals(1.0, modifier.getAsDouble(), "native code sees the native value");
            EntityOverrides.tick(zombie);
            assertEquals(1.0, modifier.getAsDouble(), "not re-applied mid-change");
            RaceHelper.evolveRace(zombie, race("tensura:enlightened_human"), false, false);
        });
        assertEquals(3.0, modifier.getAsDouble(), "the new race's own value");
        set("race:tensura:enlightened_human", attack, 20.0);
        // A new override is in force after the next tick, and clearing it with null brings back
        // 3.0 after another tick.
        EntityOverrides.tick(zombie);
        assertEquals(20.0, modifier.getAsDouble());
        set("race:tensura:enlightened_human", attack, null);
        EntityOverrides.tick(zombie);
        assertEquals(3.0, modifier.getAsDouble());
    }
}
