/*
 * Runs in-server checks of race-driven skill policies against real entities, and fails with an
 * AssertionError carrying the check label. run applies temporary policies through FrameworkControl
 * to throwaway zombies, then assigns, reloads, round-trips, evolves and reselects races. It
 * asserts which skills appear and that existing skill instance NBT stays unchanged, then restores
 * the prior policies and discards the zombies. The player path is a staged sequence sharing the
 * static playerFixture: preparePlayer snapshots the player and marks a Magic Sense learning
 * instance, beginPlayerRespawn checks the saved Human declarations and respawns, and
 * verifyPlayerRespawn checks the grants and then always restores through abortPlayerFixture.
 */
package com.garvelia.tensura_framework_control.validation;

import com.google.gson.JsonElement;
import com.mojang.serialization.JsonOps;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.RaceSkillHooks;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAdvancementsAccess;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlStatsAccess;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.server.MinecraftServer;

public final class RaceSkillSmoke {
    /**
     * Policy keys carry a "race:" prefix; race() drops the first five characters, so HUMAN
     * resolves to the registry id tensura:human.
     */
    private static final String HUMAN = "race:tensura:human";
    private static final String EVOLVED = "race:tensura:enlightened_human";
    private static final String SLIME = "race:tensura:slime";
    /**
     * Holds the single player fixture across separate calls; null means none is active, and
     * preparePlayer refuses to start while it is set.
     */
    private static PlayerFixture playerFixture;

    private RaceSkillSmoke() {
    }

    public static void run(final MinecraftServer server) throws Exception {
        // Captures the current policy of all three keys before anything changes, so the finally
        // block can put each one back.
        Map<String, RaceSkillPolicy> previous = policies(HUMAN, EVOLVED, SLIME);
        Zombie existing = EntityType.ZOMBIE.create(server.overworld());
        Zombie target = EntityType.ZOMBIE.create(server.overworld());
        Zombie restored = EntityType.ZOMBIE.create(server.overworld());
        Zombie excluded = EntityType.ZOMBIE.create(server.overworld());
        // create may return null; a missing zombie aborts before any policy is touched, so nothing
        // needs restoring.
        if (existing == null || target == null || restored == null || excluded == null) {
            throw new AssertionError("Missing race skill fixtures");
        }
        try {
            // Three skills that target does not own; the first is used as an intrinsic grant, the
            // second as a learning grant, and the third as a later addition.
            List<TensuraSkill> selected = skills(target, 3);
            String first = id(selected.get(0));
            String learning = id(selected.get(1));
            String future = id(selected.get(2));
            ManasRace human = race(HUMAN);
            ManasRace evolved = race(EVOLVED);
            // Clears Human and evolved policies so that existing becomes Human under empty rules
            // before any declaration exists.
            policy(HUMAN, RaceSkillPolicy.empty());
            policy(EVOLVED, RaceSkillPolicy.empty());

            check(RaceAPI.getRaceFrom(existing).setRace(human, false), "actual Human assignment before policy");
            ManasRaceInstance existingRace = RaceAPI.getRaceFrom(existing).getRace().orElseThrow();
            // Copy of the race NBT taken before the reload, so the later equality shows the reload
            // left the instance untouched.
            CompoundTag originalRace = existingRace.toNBT().copy();
            // Puts first in the first list and learning in the third; the checks below expect
            // these to become a non-negative intrinsic instance and a negative-mastery learning
            // instance.
            RaceSkillPolicy initial = new RaceSkillPolicy(List.of(first), List.of(), List.of(learning), List.of());
            policy(HUMAN, initial);
            // Catalog rebuild plus reload stand in for an editor query; existing must gain neither
            // skill, because policies only act on an actual race assignment.
            com.garvelia.tensura_framework_control.catalog.Catalog.build(server);
            FrameworkControl.reload();
            check(SkillAPI.getSkillsFrom(existing).getSkill(selected.get(0)).isEmpty()
                    && SkillAPI.getSkillsFrom(existing).getSkill(selected.get(1)).isEmpty()
                    && existingRace.toNBT().equals(originalRace),
                    "edit query reload cannot grant or reclassify an existing Human");

            // Magicule values are read before target's Human assignment so the grant can be shown
            // to cost neither maximum nor current Magicule.
            double maxMagiculeBefore = target.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE);
            double magiculeBefore = TensuraStorages.getExistenceFrom(target).getMagicule();
            check(RaceAPI.getRaceFrom(target).setRace(human, false), "actual configured Human assignment");
            ManasRaceInstance targetRace = RaceAPI.getRaceFrom(target).getRace().orElseThrow();
            ManasSkillInstance firstInstance = SkillAPI.getSkillsFrom(target).getSkill(selected.get(0)).orElseThrow();
            ManasSkillInstance learningInstance = SkillAPI.getSkillsFrom(target).getSkill(selected.get(1)).orElseThrow();
            // The snapshot stored on the race instance must equal initial, showing the instance
            // captured the policy that was active at assignment.
            check(firstInstance.getMastery() >= 0D && learningInstance.getMastery() < 0D
                            && targetRace.isIntrinsicSkill(target, selected.get(0))
                            && RaceSkillHooks.snapshot(targetRace).equals(initial),
                    "Human configured intrinsic and real negative learning instances use captured policy");
            check(target.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE) == maxMagiculeBefore
                            && TensuraStorages.getExistenceFrom(target).getMagicule() == magiculeBefore,
                    "intrinsic grant and initial negative learning do not deduct permanent or current Magicule");
            check(targetRace.getObtainedIntrinsicSkills().containsAll(selected.subList(0, 2)),
                    "successful new grants have real race-source records");

            // Sets distinct non-default progress on both instances, so later comparisons can tell
            // preserved state from a fresh instance.
            firstInstance.setRemoveTime(120);
            firstInstance.setMastery(4D);
            firstInstance.setCoolDown(27, 0);
            learningInstance.setMastery(-7D);
            learningInstance.setCoolDown(19, 0);
            learningInstance.getOrCreateTag().putString("smoke_preserved", "earned-progress");
            CompoundTag firstSaved = firstInstance.toNBT().copy();
            CompoundTag learningSaved = learningInstance.toNBT().copy();
            // Round-trips target through entity save and load into restored; loadedBaseline then
            // swaps each expected NBT for the loaded form after checking that only ledger tags
            // differ.
            restored.load(target.saveWithoutId(new CompoundTag()));
            firstSaved = loadedBaseline(restored, selected.get(0), firstSaved);
            learningSaved = loadedBaseline(restored, selected.get(1), learningSaved);
            ManasRaceInstance restoredRace = RaceAPI.getRaceFrom(restored).getRace().orElseThrow();
            check(RaceSkillHooks.snapshot(restoredRace).equals(initial),
                    "native entity NBT preserves race grant policy snapshot");

            // Human now declares only future; after reload restoredRace must still follow its
            // captured snapshot, keeping first intrinsic and not granting future.
            policy(HUMAN, new RaceSkillPolicy(List.of(future), List.of(), List.of(), List.of()));
            com.garvelia.tensura_framework_control.catalog.Catalog.build(server);
            FrameworkControl.reload();
            check(restoredRace.isIntrinsicSkill(restored, selected.get(0))
                            && !restoredRace.isIntrinsicSkill(restored, selected.get(2))
                            && SkillAPI.getSkillsFrom(restored).getSkill(selected.get(2)).isEmpty(),
                    "new server rules cannot replace an existing instance predicate or grant on reload");
            preserved(restored, selected.get(0), firstSaved);
            preserved(restored, selected.get(1), learningSaved);

            // Evolved gets the same declarations as initial; evolving must succeed without
            // rewriting the already-owned first and learning instances.
            policy(EVOLVED, new RaceSkillPolicy(List.of(first), List.of(), List.of(learning), List.of()));
            check(RaceHelper.evolveRace(restored, evolved, false, true),
                    "real native evolution invokes configured grants");
            preserved(restored, selected.get(0), firstSaved);
            preserved(restored, selected.get(1), learningSaved);
            // Reselecting Human applies the current future-only policy, so the third skill appears
            // while the existing instances stay identical.
            check(RaceAPI.getRaceFrom(restored).setRace(human, false),
                    "future Human reselection applies the new declaration");
            check(SkillAPI.getSkillsFrom(restored).getSkill(selected.get(2)).isPresent(),
                    "future actual race selection grants the new addition");
            preserved(restored, selected.get(0), firstSaved);
            preserved(restored, selected.get(1), learningSaved);

            // The id goes in the second list of Slime's policy; after assignment it must be absent
            // while tensura:self_regeneration is still granted.
            String excludedId = "tensura:absorb_and_dissolve";
            policy(SLIME, new RaceSkillPolicy(List.of(), List.of(excludedId), List.of(), List.of()));
            check(RaceAPI.getRaceFrom(excluded).setRace(race(SLIME), false),
                    "actual native Slime assignment with exclusion");
            check(SkillAPI.getSkillsFrom(excluded).getSkill(ResourceLocation.parse(excludedId)).isEmpty()
                            && SkillAPI.getSkillsFrom(excluded).getSkill(
                                    ResourceLocation.parse("tensura:self_regeneration")).isPresent(),
                    "exclusion filters only the selected native grant and retains another intrinsic");
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_PRODUCTION_PASS human learning snapshot reload progression evolution exclusion");
        } finally {
            // Nested finally so the zombies are discarded even if restoring a policy throws.
            try {
                restorePolicies(previous);
            } finally {
                existing.discard();
                target.discard();
                restored.discard();
                excluded.discard();
            }
        }
    }

    public static void preparePlayer(final ServerPlayer player) throws Exception {
        // Refuses to run outside the disposable loopback setup checked by linkGuard.
        linkGuard(player.server);
        if (playerFixture != null) {
            throw new IllegalStateException("Previous race player fixture not restored");
        }
        // The full player state is saved and the fixture published before any change, so both the
        // catch below and the later steps can see and restore it.
        PlayerFixture fixture = new PlayerFixture(player.getUUID(), new PlayerState(player));
        playerFixture = fixture;
        try {
            // The staged flow assumes Human starts with no declarations, so any Great Sage found
            // later came from the editor and respawn.
            check(FrameworkControl.rules().raceSkillPolicy(HUMAN).isEmpty(),
                    "player fixture starts before any Human skill declarations");
            fixture.greatSage = SkillAPI.getSkillRegistry().get(
                    ResourceLocation.parse("tensura:great_sage"));
            ManasSkill magic = SkillAPI.getSkillRegistry().get(
                    ResourceLocation.parse("tensura:magic_sense"));
            // The pattern binds magicSense only when Magic Sense is a TensuraSkill; either skill
            // missing aborts the fixture.
            if (fixture.greatSage == null || !(magic instanceof TensuraSkill magicSense)) {
                throw new AssertionError("Missing actual Great Sage/Magic Sense");
            }
            fixture.magicSense = magicSense;
            check(SkillAPI.getSkillsFrom(player).getSkill(fixture.greatSage).isEmpty(),
                    "owned fixture does not already have Great Sage");
            check(RaceAPI.getRaceFrom(player).setRace(race(HUMAN), false),
                    "native Human selection before real editor requests");

            SkillStorage skills = SkillAPI.getSkillsFrom(player);
            // Reuses an owned Magic Sense instance; otherwise a learning instance tagged
            // NoMagiculeCost is created and learned through the framework.
            ManasSkillInstance instance = skills.getSkill(magicSense).orElse(null);
            if (instance == null) {
                instance = magicSense.createLearningInstance(player);
                instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
                check(skills.learnSkill(instance),
                        "real framework initializes the existing Magic Sense learning fixture");
            }
            // Mastery -41, cooldown 23 and the tag act as markers; markDirty flags the storage so
            // the changed values are kept.
            instance.setMastery(-41D);
            instance.setCoolDown(23, 0);
            instance.getOrCreateTag().putString("framework_control_smoke_preserved", "native-player-learning");
            skills.markDirty();
            fixture.magicSaved = instance.toNBT().copy();
            verifyPlayerBeforeRespawn(player);
        } catch (final Exception | Error failure) {
            try {
                fixture.original.restore(player);
            } finally {
                playerFixture = null;
            }
            throw failure;
        }
    }

    public static void verifyPlayerBeforeRespawn(final ServerPlayer player) {
        // Requires the active fixture to belong to this player; it can be called repeatedly
        // between editor actions.
        PlayerFixture fixture = fixture(player);
        check(SkillAPI.getSkillsFrom(player).getSkill(fixture.greatSage).isEmpty(),
                "save reload and query have not granted Great Sage");
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(
                fixture.magicSense).orElseThrow();
        check(instance.getMastery() == -41D
                        && instance.getOrCreateTag().getString(
                                "framework_control_smoke_preserved").equals("native-player-learning"),
                "save reload and query preserve existing Magic Sense learning points and own tag");
        // Even after the editor saves Great Sage into Human, the player's current race instance
        // keeps its earlier snapshot without it.
        check(!RaceSkillHooks.snapshot(RaceAPI.getRaceFrom(player).getRace().orElseThrow())
                        .intrinsicAdd().contains(id(fixture.greatSage)),
                "editor save does not replace the current Human instance policy");
    }

    /**
     * Checks the saved Human declarations, then respawns the fixture through the server player list.
     */
    public static ServerPlayer beginPlayerRespawn(final ServerPlayer player) throws Exception {
        linkGuard(player.server);
        PlayerFixture fixture = fixture(player);
        verifyPlayerBeforeRespawn(player);

        // The editor is expected by now to have added Great Sage as intrinsic and Magic Sense as
        // learnable for Human.
        RaceSkillPolicy policy = FrameworkControl.rules().raceSkillPolicy(HUMAN);
        check(policy.intrinsicAdd().contains(id(fixture.greatSage))
                        && policy.learnableAdd().contains(id(fixture.magicSense)),
                "real editor saved both future Human declarations");
        // Re-baselines Magic Sense from the live instance right before death, so
        // verifyPlayerRespawn compares against the pre-respawn state.
        fixture.magicSaved = SkillAPI.getSkillsFrom(player).getSkill(
                fixture.magicSense).orElseThrow().toNBT().copy();
        // Recorded so verifyPlayerRespawn can show the respawn path did not write or revise the
        // server rules.
        fixture.revision = FrameworkControl.rules().revision();
        // Respawn yields a new ServerPlayer, which is why verifyPlayerRespawn looks the player up
        // again by UUID.
        return player.server.getPlayerList().respawn(
                player, false, Entity.RemovalReason.KILLED);
    }

    public static void verifyPlayerRespawn(final MinecraftServer server) throws Exception {
        linkGuard(server);
        PlayerFixture fixture = playerFixture;
        if (fixture == null) {
            throw new IllegalStateException("Race player fixture not prepared");
        }
        // The finally always restores the original player state and clears the fixture, whether
        // the checks pass or fail.
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(fixture.uuid);
            if (player == null) {
                throw new IllegalStateException("Owned respawn fixture player disconnected");
            }
            SkillStorage skills = SkillAPI.getSkillsFrom(player);
            ManasSkillInstance great = skills.getSkill(fixture.greatSage).orElseThrow();
            check(great.getMastery() >= 0D && !great.isTemporarySkill(),
                    "native respawn event grants a real permanent Great Sage instance");
            // Cooldowns may tick down between respawn and this check, so a tolerant comparison is
            // used instead of exact NBT equality.
            preservedAfterTicks(player, fixture.magicSense, fixture.magicSaved);
            ManasRaceInstance race = RaceAPI.getRaceFrom(player).getRace().orElseThrow();
            check(RaceSkillHooks.snapshot(race).intrinsicAdd().contains(id(fixture.greatSage))
                            && race.isIntrinsicSkill(player, fixture.greatSage)
                            && race.getObtainedIntrinsicSkills().contains(fixture.greatSage),
                    "native future grant stores the Human snapshot and successful source record");
            // Magic Sense was owned before respawn, so it must not be recorded as obtained from
            // Human.
            check(!race.getObtainedIntrinsicSkills().contains(fixture.magicSense),
                    "existing learning skill is not relabeled as newly granted by Human");
            check(FrameworkControl.rules().revision() == fixture.revision,
                    "native respawn does not write or revise server rules");
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_NATIVE_RESPAWN_PASS native_event great_sage magic_sense_existing snapshot unchanged_revision");
        } finally {
            abortPlayerFixture(server);
        }
    }

    public static void abortPlayerFixture(final MinecraftServer server) {
        // Nothing to restore; linkGuard is checked only when a fixture is active.
        if (playerFixture == null) {
            return;
        }
        linkGuard(server);
        PlayerFixture fixture = playerFixture;
        try {
            ServerPlayer player = server.getPlayerList().getPlayer(fixture.uuid);
            // The fixture is still cleared in finally, so the saved state is lost and the world
            // cannot be returned to its prior state.
            if (player == null) {
                throw new IllegalStateException(
                        "Owned fixture body disconnected before restoration; disposable world must be discarded");
            }
            fixture.original.restore(player);
        } finally {
            playerFixture = null;
        }
    }

    /**
     * uuid and original are fixed at creation; the remaining fields are filled in by later steps
     * and read by the verify methods.
     */
    private static final class PlayerFixture {
        final UUID uuid;
        final PlayerState original;
        ManasSkill greatSage;
        TensuraSkill magicSense;
        CompoundTag magicSaved;
        long revision;

        PlayerFixture(final UUID uuid, final PlayerState original) {
            this.uuid = uuid;
            this.original = original;
        }
    }

    private static PlayerFixture fixture(final ServerPlayer player) {
        // Throws when no fixture is active or it belongs to another player, so one player's steps
        // cannot run against another's saved state.
        if (playerFixture == null || !playerFixture.uuid.equals(player.getUUID())) {
            throw new IllegalStateException("Wrong race player fixture");
        }
        return playerFixture;
    }

    private static void linkGuard(final MinecraftServer server) {
        String world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath()
                .normalize().getFileName().toString();
        if (!Boolean.getBoolean("tensura_framework_control.link.smoke")
                || !world.startsWith("framework-control-")
                || !server.isDedicatedServer()
                || !server.getLocalIp().equals("127.0.0.1")) {
            throw new IllegalStateException(
                    "Explicit loopback disposable race player validation only");
        }
    }

    private static List<TensuraSkill> skills(final LivingEntity owner, final int count) throws Exception {
        List<TensuraSkill> result = new ArrayList<>();
        // Walks the registry in its order and returns as soon as count skills qualify; running out
        // throws instead of returning fewer.
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            // Keeps unowned TensuraSkills whose getAcquirementMastery is not overridden, found by
            // comparing the declaring class of the public method with TensuraSkill.
            if (skill instanceof TensuraSkill tensura && !SkillAPI.getSkillsFrom(owner).getSkill(skill).isPresent()
                    && skill.getClass().getMethod("getAcquirementMastery", LivingEntity.class)
                            .getDeclaringClass() == TensuraSkill.class) {
                ManasSkillInstance scratch = skill.createDefaultInstance();
                // A scratch default instance is needed to ask about modes; the skill must have at
                // least one mode and must not be toggleable by owner.
                if (scratch.getModes() >= 1 && !scratch.canBeToggled(owner)) {
                    result.add(tensura);
                    if (result.size() == count) return result;
                }
            }
        }
        throw new AssertionError("Insufficient real unowned framework-learning skills");
    }

    private static void preserved(
            final LivingEntity owner, final ManasSkill skill, final CompoundTag expected) {
        CompoundTag actual = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow().toNBT();
        // Logs both NBT forms before the check fails, so the differing fields are visible in the
        // log.
        if (!actual.equals(expected)) {
            FrameworkControl.LOG.error(
                    "FRAMEWORK_CONTROL_SKILL_NBT_CHANGED skill={} before={} after={}",
                    id(skill), expected, actual);
        }
        check(actual.equals(expected), "existing skill instance NBT unchanged: " + id(skill));
    }

    private static CompoundTag loadedBaseline(
            final LivingEntity owner, final ManasSkill skill, final CompoundTag before) {
        CompoundTag actual = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow()
                .toNBT().copy();
        // The expected form is the pre-save NBT plus reward-ledger tags, added only when the
        // tracking flag is not already set.
        CompoundTag expected = before.copy();
        String tracking = "tensura_framework_control_reward_tracking";
        // getCompound returns a new empty tag when "tag" is absent, which is why the result is put
        // back into expected.
        CompoundTag tag = expected.getCompound("tag");
        if (!tag.getBoolean(tracking)) {
            int nativeMax = FrameworkHooks.nativeMastery(skill);
            // Example: with a native maximum of 5 and saved Mastery 4 only the tracking flag is
            // added; with a maximum of 4 the rewarded flag is added too.
            if (nativeMax > 0 && expected.getDouble("Mastery") >= nativeMax) {
                tag.putBoolean(
                        "tensura_framework_control_mastery_rewarded", true);
            }
            tag.putBoolean(tracking, true);
            expected.put("tag", tag);
        }
        // Logged only when loading changed anything, so a faithful round trip stays quiet.
        if (!actual.equals(before)) {
            FrameworkControl.LOG.info(
                    "FRAMEWORK_CONTROL_NATIVE_SKILL_LOAD_NBT skill={} before={} after={} expected_ledger={}",
                    id(skill), before, actual, expected);
        }
        check(actual.equals(expected),
                "native NBT roundtrip retains every progress field and tag with only validated reward-ledger initialization: "
                        + id(skill));
        // Returns the loaded NBT, which becomes the baseline for later preserved checks.
        return actual;
    }

    private static void preservedAfterTicks(
            final LivingEntity owner, final ManasSkill skill, final CompoundTag expected) {
        CompoundTag actual = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow()
                .toNBT().copy();
        // getIntArray yields an empty array when the key is missing, so two instances without
        // cooldowns pass the length check.
        int[] oldTimers = expected.getIntArray("CooldownList");
        int[] liveTimers = actual.getIntArray("CooldownList");
        check(oldTimers.length == liveTimers.length, "native clone retains cooldown modes: " + id(skill));
        for (int i = 0; i < oldTimers.length; i++) {
            // Each timer may only have counted down, by at most 2 and never below zero; saved 23
            // allows live 21 to 23, while 20 or 24 fails.
            check(liveTimers[i] >= 0 && liveTimers[i] <= oldTimers[i]
                            && oldTimers[i] - liveTimers[i] <= 2,
                    "only normal elapsed cooldown countdown after native respawn: " + id(skill));
        }
        // With cooldowns already checked, they are removed from both sides and every other field
        // must match exactly.
        CompoundTag progress = expected.copy();
        actual.remove("CooldownList");
        progress.remove("CooldownList");
        check(actual.equals(progress), "native death respawn preserves existing earned skill state: " + id(skill));
    }

    private static String id(final ManasSkill skill) {
        return skill.getRegistryName().toString();
    }

    private static ManasRace race(final String key) {
        // The key's first five characters are dropped before parsing, and a missing registry entry
        // fails with the full key.
        var race = RaceAPI.getRaceRegistry().get(
                ResourceLocation.parse(key.substring(5)));
        if (race == null) {
            throw new AssertionError("Missing real race " + key);
        }
        return race;
    }

    private static Map<String, RaceSkillPolicy> policies(final String... keys) {
        // LinkedHashMap keeps the given key order, so restorePolicies writes back in the order
        // HUMAN, EVOLVED, SLIME.
        Map<String, RaceSkillPolicy> result = new LinkedHashMap<>();
        for (String key : keys) {
            result.put(key, FrameworkControl.rules().raceSkillPolicy(key));
        }
        return result;
    }

    private static void policy(final String key, final RaceSkillPolicy policy) throws Exception {
        // Skips the update when the policy already matches, so unchanged keys cause no rules
        // write; otherwise the current revision is passed along with the update.
        if (!FrameworkControl.rules().raceSkillPolicy(key).equals(policy)) {
            FrameworkControl.updateRaceSkillPolicy(
                    2, FrameworkControl.rules().revision(), key, policy, "race-skill-smoke");
        }
    }

    private static void restorePolicies(
            final Map<String, RaceSkillPolicy> previous) throws Exception {
        // Tries every key even after a failure; the first exception is thrown with later ones
        // attached as suppressed.
        Exception failed = null;
        for (Map.Entry<String, RaceSkillPolicy> entry : previous.entrySet()) {
            try {
                policy(entry.getKey(), entry.getValue());
            } catch (Exception failure) {
                if (failed == null) {
                    failed = failure;
                } else {
                    failed.addSuppressed(failure);
                }
            }
        }
        if (failed != null) {
            throw failed;
        }
    }

    private static void check(final boolean condition, final String label) {
        if (!condition) {
            throw new AssertionError(label);
        }
        // Each passed check is logged with its label, so a run's log lists every step it cleared.
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }

    /**
     * Saves what entity NBT alone does not cover: stats and the advancement tracker's internal
     * maps, sets and flags, reached through the mixin accessors.
     */
    private static final class PlayerState {
        final CompoundTag nbt;
        final Map<Stat<?>, Integer> stats;
        final Map<AdvancementHolder, AdvancementProgress> progress;
        final Set<AdvancementHolder> visible;
        final Set<AdvancementHolder> changed;
        final Set<AdvancementNode> roots;
        final AdvancementHolder selected;
        final boolean firstPacket;
        final boolean crouching;

        PlayerState(final ServerPlayer player) {
            // Copies into new collections so later changes to the live player cannot alter the
            // saved state.
            nbt = player.saveWithoutId(new CompoundTag()).copy();
            stats = new HashMap<>(((FrameworkControlStatsAccess) player.getStats())
                    .frameworkControl$stats());
            FrameworkControlAdvancementsAccess access =
                    (FrameworkControlAdvancementsAccess) player.getAdvancements();
            progress = copyProgress(access.frameworkControl$progress());
            visible = new HashSet<>(access.frameworkControl$visible());
            changed = new HashSet<>(access.frameworkControl$changed());
            roots = new HashSet<>(access.frameworkControl$roots());
            selected = access.frameworkControl$selected();
            firstPacket = access.frameworkControl$firstPacket();
            crouching = player.isShiftKeyDown();
        }

        void restore(final ServerPlayer player) {
            // Loads a copy so the stored NBT stays usable if restore runs more than once.
            player.load(nbt.copy());
            player.setShiftKeyDown(crouching);
            Object2IntMap<Stat<?>> liveStats = ((FrameworkControlStatsAccess) player.getStats())
                    .frameworkControl$stats();
            // Stats are replaced in place and all marked dirty so the whole restored set counts as
            // changed.
            liveStats.clear();
            liveStats.putAll(stats);
            player.getStats().markAllDirty();
            // Listening stops before the progress rewrite and listeners are registered again
            // afterwards, against the restored progress.
            player.getAdvancements().stopListening();
            FrameworkControlAdvancementsAccess access =
                    (FrameworkControlAdvancementsAccess) player.getAdvancements();
            access.frameworkControl$progress().clear();
            // A fresh deep copy, so the tracker never shares progress objects with the saved
            // state.
            access.frameworkControl$progress().putAll(copyProgress(progress));
            set(access.frameworkControl$visible(), visible);
            set(access.frameworkControl$changed(), changed);
            set(access.frameworkControl$roots(), roots);
            access.frameworkControl$selected(selected);
            access.frameworkControl$firstPacket(firstPacket);
            access.frameworkControl$registerListeners(player.server.getAdvancements());
        }
    }

    private static Map<AdvancementHolder, AdvancementProgress> copyProgress(
            final Map<AdvancementHolder, AdvancementProgress> source) {
        Map<AdvancementHolder, AdvancementProgress> copy = new HashMap<>();
        source.forEach((holder, progress) -> {
            // Deep copies each progress by encoding it to JSON and parsing it back; getOrThrow
            // raises on any codec failure.
            JsonElement json = AdvancementProgress.CODEC.encodeStart(
                    JsonOps.INSTANCE, progress)
                    .getOrThrow();
            AdvancementProgress value = AdvancementProgress.CODEC.parse(
                    JsonOps.INSTANCE, json).getOrThrow();
            // The parsed progress is updated with the advancement's requirements before it is
            // stored.
            value.update(holder.value().requirements());
            copy.put(holder, value);
        });
        return copy;
    }

    private static <T> void set(final Set<T> live, final Set<T> saved) {
        // Replaces contents in place so the tracker keeps its own set instance.
        live.clear();
        live.addAll(saved);
    }
}
