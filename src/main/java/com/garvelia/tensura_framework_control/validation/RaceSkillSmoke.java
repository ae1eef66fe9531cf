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

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1642;
import net.minecraft.class_167;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3445;
import net.minecraft.class_5218;
import net.minecraft.class_8779;
import net.minecraft.class_8781;
import net.minecraft.server.MinecraftServer;

public final class RaceSkillSmoke {
    private static final String HUMAN = "race:tensura:human";
    private static final String EVOLVED = "race:tensura:enlightened_human";
    private static final String SLIME = "race:tensura:slime";
    private static PlayerFixture playerFixture;

    private RaceSkillSmoke() {
    }

    public static void run(final MinecraftServer server) throws Exception {
        Map<String, RaceSkillPolicy> previous = policies(HUMAN, EVOLVED, SLIME);
        class_1642 existing = class_1299.field_6051.method_5883(server.method_30002());
        class_1642 target = class_1299.field_6051.method_5883(server.method_30002());
        class_1642 restored = class_1299.field_6051.method_5883(server.method_30002());
        class_1642 excluded = class_1299.field_6051.method_5883(server.method_30002());
        if (existing == null || target == null || restored == null || excluded == null) {
            throw new AssertionError("Missing race skill fixtures");
        }
        try {
            List<TensuraSkill> selected = skills(target, 3);
            String first = id(selected.get(0));
            String learning = id(selected.get(1));
            String future = id(selected.get(2));
            ManasRace human = race(HUMAN);
            ManasRace evolved = race(EVOLVED);
            policy(HUMAN, RaceSkillPolicy.empty());
            policy(EVOLVED, RaceSkillPolicy.empty());

            check(RaceAPI.getRaceFrom(existing).setRace(human, false), "actual Human assignment before policy");
            ManasRaceInstance existingRace = RaceAPI.getRaceFrom(existing).getRace().orElseThrow();
            class_2487 originalRace = existingRace.toNBT().method_10553();
            RaceSkillPolicy initial = new RaceSkillPolicy(List.of(first), List.of(), List.of(learning), List.of());
            policy(HUMAN, initial);
            com.garvelia.tensura_framework_control.catalog.Catalog.build(server);
            FrameworkControl.reload();
            check(SkillAPI.getSkillsFrom(existing).getSkill(selected.get(0)).isEmpty()
                    && SkillAPI.getSkillsFrom(existing).getSkill(selected.get(1)).isEmpty()
                    && existingRace.toNBT().equals(originalRace),
                    "edit query reload cannot grant or reclassify an existing Human");

            double maxMagiculeBefore = target.method_45326(TensuraAttributes.MAX_MAGICULE);
            double magiculeBefore = TensuraStorages.getExistenceFrom(target).getMagicule();
            check(RaceAPI.getRaceFrom(target).setRace(human, false), "actual configured Human assignment");
            ManasRaceInstance targetRace = RaceAPI.getRaceFrom(target).getRace().orElseThrow();
            ManasSkillInstance firstInstance = SkillAPI.getSkillsFrom(target).getSkill(selected.get(0)).orElseThrow();
            ManasSkillInstance learningInstance = SkillAPI.getSkillsFrom(target).getSkill(selected.get(1)).orElseThrow();
            check(firstInstance.getMastery() >= 0D && learningInstance.getMastery() < 0D
                            && targetRace.isIntrinsicSkill(target, selected.get(0))
                            && RaceSkillHooks.snapshot(targetRace).equals(initial),
                    "Human configured intrinsic and real negative learning instances use captured policy");
            check(target.method_45326(TensuraAttributes.MAX_MAGICULE) == maxMagiculeBefore
                            && TensuraStorages.getExistenceFrom(target).getMagicule() == magiculeBefore,
                    "intrinsic grant and initial negative learning do not deduct permanent or current Magicule");
            check(targetRace.getObtainedIntrinsicSkills().containsAll(selected.subList(0, 2)),
                    "successful new grants have real race-source records");

            firstInstance.setRemoveTime(120);
            firstInstance.setMastery(4D);
            firstInstance.setCoolDown(27, 0);
            learningInstance.setMastery(-7D);
            learningInstance.setCoolDown(19, 0);
            learningInstance.getOrCreateTag().method_10582("smoke_preserved", "earned-progress");
            class_2487 firstSaved = firstInstance.toNBT().method_10553();
            class_2487 learningSaved = learningInstance.toNBT().method_10553();
            restored.method_5651(target.method_5647(new class_2487()));
            firstSaved = loadedBaseline(restored, selected.get(0), firstSaved);
            learningSaved = loadedBaseline(restored, selected.get(1), learningSaved);
            ManasRaceInstance restoredRace = RaceAPI.getRaceFrom(restored).getRace().orElseThrow();
            check(RaceSkillHooks.snapshot(restoredRace).equals(initial),
                    "native entity NBT preserves race grant policy snapshot");

            policy(HUMAN, new RaceSkillPolicy(List.of(future), List.of(), List.of(), List.of()));
            com.garvelia.tensura_framework_control.catalog.Catalog.build(server);
            FrameworkControl.reload();
            check(restoredRace.isIntrinsicSkill(restored, selected.get(0))
                            && !restoredRace.isIntrinsicSkill(restored, selected.get(2))
                            && SkillAPI.getSkillsFrom(restored).getSkill(selected.get(2)).isEmpty(),
                    "new server rules cannot replace an existing instance predicate or grant on reload");
            preserved(restored, selected.get(0), firstSaved);
            preserved(restored, selected.get(1), learningSaved);

            policy(EVOLVED, new RaceSkillPolicy(List.of(first), List.of(), List.of(learning), List.of()));
            check(RaceHelper.evolveRace(restored, evolved, false, true),
                    "real native evolution invokes configured grants");
            preserved(restored, selected.get(0), firstSaved);
            preserved(restored, selected.get(1), learningSaved);
            check(RaceAPI.getRaceFrom(restored).setRace(human, false),
                    "future Human reselection applies the new declaration");
            check(SkillAPI.getSkillsFrom(restored).getSkill(selected.get(2)).isPresent(),
                    "future actual race selection grants the new addition");
            preserved(restored, selected.get(0), firstSaved);
            preserved(restored, selected.get(1), learningSaved);

            String excludedId = "tensura:absorb_and_dissolve";
            policy(SLIME, new RaceSkillPolicy(List.of(), List.of(excludedId), List.of(), List.of()));
            check(RaceAPI.getRaceFrom(excluded).setRace(race(SLIME), false),
                    "actual native Slime assignment with exclusion");
            check(SkillAPI.getSkillsFrom(excluded).getSkill(class_2960.method_60654(excludedId)).isEmpty()
                            && SkillAPI.getSkillsFrom(excluded).getSkill(
                                    class_2960.method_60654("tensura:self_regeneration")).isPresent(),
                    "exclusion filters only the selected native grant and retains another intrinsic");
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_PRODUCTION_PASS human learning snapshot reload progression evolution exclusion");
        } finally {
            try {
                restorePolicies(previous);
            } finally {
                existing.method_31472();
                target.method_31472();
                restored.method_31472();
                excluded.method_31472();
            }
        }
    }

    public static void preparePlayer(final class_3222 player) throws Exception {
        linkGuard(player.field_13995);
        if (playerFixture != null) {
            throw new IllegalStateException("Previous race player fixture not restored");
        }
        PlayerFixture fixture = new PlayerFixture(player.method_5667(), new PlayerState(player));
        playerFixture = fixture;
        try {
            check(FrameworkControl.rules().raceSkillPolicy(HUMAN).isEmpty(),
                    "player fixture starts before any Human skill declarations");
            fixture.greatSage = SkillAPI.getSkillRegistry().get(
                    class_2960.method_60654("tensura:great_sage"));
            ManasSkill magic = SkillAPI.getSkillRegistry().get(
                    class_2960.method_60654("tensura:magic_sense"));
            if (fixture.greatSage == null || !(magic instanceof TensuraSkill magicSense)) {
                throw new AssertionError("Missing actual Great Sage/Magic Sense");
            }
            fixture.magicSense = magicSense;
            check(SkillAPI.getSkillsFrom(player).getSkill(fixture.greatSage).isEmpty(),
                    "owned fixture does not already have Great Sage");
            check(RaceAPI.getRaceFrom(player).setRace(race(HUMAN), false),
                    "native Human selection before real editor requests");

            SkillStorage skills = SkillAPI.getSkillsFrom(player);
            ManasSkillInstance instance = skills.getSkill(magicSense).orElse(null);
            if (instance == null) {
                instance = magicSense.createLearningInstance(player);
                instance.getOrCreateTag().method_10556("NoMagiculeCost", true);
                check(skills.learnSkill(instance),
                        "real framework initializes the existing Magic Sense learning fixture");
            }
            instance.setMastery(-41D);
            instance.setCoolDown(23, 0);
            instance.getOrCreateTag().method_10582("framework_control_smoke_preserved", "native-player-learning");
            skills.markDirty();
            fixture.magicSaved = instance.toNBT().method_10553();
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

    public static void verifyPlayerBeforeRespawn(final class_3222 player) {
        PlayerFixture fixture = fixture(player);
        check(SkillAPI.getSkillsFrom(player).getSkill(fixture.greatSage).isEmpty(),
                "save reload and query have not granted Great Sage");
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(
                fixture.magicSense).orElseThrow();
        check(instance.getMastery() == -41D
                        && instance.getOrCreateTag().method_10558(
                                "framework_control_smoke_preserved").equals("native-player-learning"),
                "save reload and query preserve existing Magic Sense learning points and own tag");
        check(!RaceSkillHooks.snapshot(RaceAPI.getRaceFrom(player).getRace().orElseThrow())
                        .intrinsicAdd().contains(id(fixture.greatSage)),
                "editor save does not replace the current Human instance policy");
    }

    /**
     * Checks the saved Human declarations, then respawns the fixture through the server player list.
     */
    public static class_3222 beginPlayerRespawn(final class_3222 player) throws Exception {
        linkGuard(player.field_13995);
        PlayerFixture fixture = fixture(player);
        verifyPlayerBeforeRespawn(player);

        RaceSkillPolicy policy = FrameworkControl.rules().raceSkillPolicy(HUMAN);
        check(policy.intrinsicAdd().contains(id(fixture.greatSage))
                        && policy.learnableAdd().contains(id(fixture.magicSense)),
                "real editor saved both future Human declarations");
        fixture.magicSaved = SkillAPI.getSkillsFrom(player).getSkill(
                fixture.magicSense).orElseThrow().toNBT().method_10553();
        fixture.revision = FrameworkControl.rules().revision();
        return player.field_13995.method_3760().method_14556(
                player, false, class_1297.class_5529.field_26998);
    }

    public static void verifyPlayerRespawn(final MinecraftServer server) throws Exception {
        linkGuard(server);
        PlayerFixture fixture = playerFixture;
        if (fixture == null) {
            throw new IllegalStateException("Race player fixture not prepared");
        }
        try {
            class_3222 player = server.method_3760().method_14602(fixture.uuid);
            if (player == null) {
                throw new IllegalStateException("Owned respawn fixture player disconnected");
            }
            SkillStorage skills = SkillAPI.getSkillsFrom(player);
            ManasSkillInstance great = skills.getSkill(fixture.greatSage).orElseThrow();
            check(great.getMastery() >= 0D && !great.isTemporarySkill(),
                    "native respawn event grants a real permanent Great Sage instance");
            preservedAfterTicks(player, fixture.magicSense, fixture.magicSaved);
            ManasRaceInstance race = RaceAPI.getRaceFrom(player).getRace().orElseThrow();
            check(RaceSkillHooks.snapshot(race).intrinsicAdd().contains(id(fixture.greatSage))
                            && race.isIntrinsicSkill(player, fixture.greatSage)
                            && race.getObtainedIntrinsicSkills().contains(fixture.greatSage),
                    "native future grant stores the Human snapshot and successful source record");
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
        if (playerFixture == null) {
            return;
        }
        linkGuard(server);
        PlayerFixture fixture = playerFixture;
        try {
            class_3222 player = server.method_3760().method_14602(fixture.uuid);
            if (player == null) {
                throw new IllegalStateException(
                        "Owned fixture body disconnected before restoration; disposable world must be discarded");
            }
            fixture.original.restore(player);
        } finally {
            playerFixture = null;
        }
    }

    private static final class PlayerFixture {
        final UUID uuid;
        final PlayerState original;
        ManasSkill greatSage;
        TensuraSkill magicSense;
        class_2487 magicSaved;
        long revision;

        PlayerFixture(final UUID uuid, final PlayerState original) {
            this.uuid = uuid;
            this.original = original;
        }
    }

    private static PlayerFixture fixture(final class_3222 player) {
        if (playerFixture == null || !playerFixture.uuid.equals(player.method_5667())) {
            throw new IllegalStateException("Wrong race player fixture");
        }
        return playerFixture;
    }

    private static void linkGuard(final MinecraftServer server) {
        String world = server.method_27050(class_5218.field_24188).toAbsolutePath()
                .normalize().getFileName().toString();
        if (!Boolean.getBoolean("tensura_framework_control.link.smoke")
                || !world.startsWith("framework-control-")
                || !server.method_3816()
                || !server.method_3819().equals("127.0.0.1")) {
            throw new IllegalStateException(
                    "Explicit loopback disposable race player validation only");
        }
    }

    private static List<TensuraSkill> skills(final class_1309 owner, final int count) throws Exception {
        List<TensuraSkill> result = new ArrayList<>();
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            if (skill instanceof TensuraSkill tensura && !SkillAPI.getSkillsFrom(owner).getSkill(skill).isPresent()
                    && skill.getClass().getMethod("getAcquirementMastery", class_1309.class)
                            .getDeclaringClass() == TensuraSkill.class) {
                ManasSkillInstance scratch = skill.createDefaultInstance();
                if (scratch.getModes() >= 1 && !scratch.canBeToggled(owner)) {
                    result.add(tensura);
                    if (result.size() == count) return result;
                }
            }
        }
        throw new AssertionError("Insufficient real unowned framework-learning skills");
    }

    private static void preserved(
            final class_1309 owner, final ManasSkill skill, final class_2487 expected) {
        class_2487 actual = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow().toNBT();
        if (!actual.equals(expected)) {
            FrameworkControl.LOG.error(
                    "FRAMEWORK_CONTROL_SKILL_NBT_CHANGED skill={} before={} after={}",
                    id(skill), expected, actual);
        }
        check(actual.equals(expected), "existing skill instance NBT unchanged: " + id(skill));
    }

    private static class_2487 loadedBaseline(
            final class_1309 owner, final ManasSkill skill, final class_2487 before) {
        class_2487 actual = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow()
                .toNBT().method_10553();
        class_2487 expected = before.method_10553();
        String tracking = "tensura_framework_control_reward_tracking";
        class_2487 tag = expected.method_10562("tag");
        if (!tag.method_10577(tracking)) {
            int nativeMax = FrameworkHooks.nativeMastery(skill);
            if (nativeMax > 0 && expected.method_10574("Mastery") >= nativeMax) {
                tag.method_10556(
                        "tensura_framework_control_mastery_rewarded", true);
            }
            tag.method_10556(tracking, true);
            expected.method_10566("tag", tag);
        }
        if (!actual.equals(before)) {
            FrameworkControl.LOG.info(
                    "FRAMEWORK_CONTROL_NATIVE_SKILL_LOAD_NBT skill={} before={} after={} expected_ledger={}",
                    id(skill), before, actual, expected);
        }
        check(actual.equals(expected),
                "native NBT roundtrip retains every progress field and tag with only validated reward-ledger initialization: "
                        + id(skill));
        return actual;
    }

    private static void preservedAfterTicks(
            final class_1309 owner, final ManasSkill skill, final class_2487 expected) {
        class_2487 actual = SkillAPI.getSkillsFrom(owner).getSkill(skill).orElseThrow()
                .toNBT().method_10553();
        int[] oldTimers = expected.method_10561("CooldownList");
        int[] liveTimers = actual.method_10561("CooldownList");
        check(oldTimers.length == liveTimers.length, "native clone retains cooldown modes: " + id(skill));
        for (int i = 0; i < oldTimers.length; i++) {
            check(liveTimers[i] >= 0 && liveTimers[i] <= oldTimers[i]
                            && oldTimers[i] - liveTimers[i] <= 2,
                    "only normal elapsed cooldown countdown after native respawn: " + id(skill));
        }
        class_2487 progress = expected.method_10553();
        actual.method_10551("CooldownList");
        progress.method_10551("CooldownList");
        check(actual.equals(progress), "native death respawn preserves existing earned skill state: " + id(skill));
    }

    private static String id(final ManasSkill skill) {
        return skill.getRegistryName().toString();
    }

    private static ManasRace race(final String key) {
        var race = RaceAPI.getRaceRegistry().get(
                class_2960.method_60654(key.substring(5)));
        if (race == null) {
            throw new AssertionError("Missing real race " + key);
        }
        return race;
    }

    private static Map<String, RaceSkillPolicy> policies(final String... keys) {
        Map<String, RaceSkillPolicy> result = new LinkedHashMap<>();
        for (String key : keys) {
            result.put(key, FrameworkControl.rules().raceSkillPolicy(key));
        }
        return result;
    }

    private static void policy(final String key, final RaceSkillPolicy policy) throws Exception {
        if (!FrameworkControl.rules().raceSkillPolicy(key).equals(policy)) {
            FrameworkControl.updateRaceSkillPolicy(
                    2, FrameworkControl.rules().revision(), key, policy, "race-skill-smoke");
        }
    }

    private static void restorePolicies(
            final Map<String, RaceSkillPolicy> previous) throws Exception {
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
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }

    private static final class PlayerState {
        final class_2487 nbt;
        final Map<class_3445<?>, Integer> stats;
        final Map<class_8779, class_167> progress;
        final Set<class_8779> visible;
        final Set<class_8779> changed;
        final Set<class_8781> roots;
        final class_8779 selected;
        final boolean firstPacket;
        final boolean crouching;

        PlayerState(final class_3222 player) {
            nbt = player.method_5647(new class_2487()).method_10553();
            stats = new HashMap<>(((FrameworkControlStatsAccess) player.method_14248())
                    .frameworkControl$stats());
            FrameworkControlAdvancementsAccess access =
                    (FrameworkControlAdvancementsAccess) player.method_14236();
            progress = copyProgress(access.frameworkControl$progress());
            visible = new HashSet<>(access.frameworkControl$visible());
            changed = new HashSet<>(access.frameworkControl$changed());
            roots = new HashSet<>(access.frameworkControl$roots());
            selected = access.frameworkControl$selected();
            firstPacket = access.frameworkControl$firstPacket();
            crouching = player.method_5715();
        }

        void restore(final class_3222 player) {
            player.method_5651(nbt.method_10553());
            player.method_5660(crouching);
            Object2IntMap<class_3445<?>> liveStats = ((FrameworkControlStatsAccess) player.method_14248())
                    .frameworkControl$stats();
            liveStats.clear();
            liveStats.putAll(stats);
            player.method_14248().method_14914();
            player.method_14236().method_12881();
            FrameworkControlAdvancementsAccess access =
                    (FrameworkControlAdvancementsAccess) player.method_14236();
            access.frameworkControl$progress().clear();
            access.frameworkControl$progress().putAll(copyProgress(progress));
            set(access.frameworkControl$visible(), visible);
            set(access.frameworkControl$changed(), changed);
            set(access.frameworkControl$roots(), roots);
            access.frameworkControl$selected(selected);
            access.frameworkControl$firstPacket(firstPacket);
            access.frameworkControl$registerListeners(player.field_13995.method_3851());
        }
    }

    private static Map<class_8779, class_167> copyProgress(
            final Map<class_8779, class_167> source) {
        Map<class_8779, class_167> copy = new HashMap<>();
        source.forEach((holder, progress) -> {
            JsonElement json = class_167.field_46080.encodeStart(
                    JsonOps.INSTANCE, progress)
                    .getOrThrow();
            class_167 value = class_167.field_46080.parse(
                    JsonOps.INSTANCE, json).getOrThrow();
            value.method_727(holder.comp_1920().comp_1916());
            copy.put(holder, value);
        });
        return copy;
    }

    private static <T> void set(final Set<T> live, final Set<T> saved) {
        live.clear();
        live.addAll(saved);
    }
}
