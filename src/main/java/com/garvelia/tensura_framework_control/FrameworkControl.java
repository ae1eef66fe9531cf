/*
 * Holds the mod's rule set and wires it into server lifecycle, skill events, commands, player
 * joins and ticks. At server start the world's rules file is seeded from global templates, read
 * and validated, then kept in the volatile `active`; each edit, reset or reload builds a new
 * `Rules`, validates it, writes it to the store, swaps it into `active` and sends a snapshot to
 * every online player. `init` must run before a server starts, because `start` and the command
 * handlers depend on `templates` and the handlers it registers. When the server stops, all static
 * state is reset. JVM system properties switch on smoke runs that halt the server and set the exit
 * code.
 */
package com.garvelia.tensura_framework_control;

import com.mojang.logging.LogUtils;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.compat.LegacyIdentity;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.LearningProgress;
import com.garvelia.tensura_framework_control.framework.MobSkillHooks;
import com.garvelia.tensura_framework_control.framework.ProgressHooks;
import com.garvelia.tensura_framework_control.framework.RaceRespawnQueue;
import com.garvelia.tensura_framework_control.framework.SkillEnergyHooks;
import com.garvelia.tensura_framework_control.framework.SkillLearningSupport;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.SnapshotChunks;
import com.garvelia.tensura_framework_control.network.WorldgenNetwork;
import com.garvelia.tensura_framework_control.rule.MobSkillEdits;
import com.garvelia.tensura_framework_control.rule.MobSkillValidator;
import com.garvelia.tensura_framework_control.rule.RaceSkillEdits;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;
import com.garvelia.tensura_framework_control.rule.RaceSkillValidator;
import com.garvelia.tensura_framework_control.rule.RuleMath;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.RuleTemplates;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.ConcurrentServerSmoke;
import com.garvelia.tensura_framework_control.validation.LinkServerSmoke;
import com.garvelia.tensura_framework_control.validation.RuntimeSmoke;
import com.garvelia.tensura_framework_control.validation.WorldPersistenceSmoke;
import com.garvelia.tensura_framework_control.validation.WorldgenServerSmoke;
import com.garvelia.tensura_framework_control.worldgen.WorldgenServerIndex;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.platform.Platform;

import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Only static state and methods; the private constructor blocks instantiation.
 */
public final class FrameworkControl {
    public static final String ID = "tensura_framework_control";
    public static final Logger LOG = LogUtils.getLogger();
    /**
     * Set in `start` and cleared when the server stops; `rules()` treats null as "no server
     * running here".
     */
    private static MinecraftServer server;
    /**
     * Created per world in `start`, so `edit`, `reload`, the export command and the publish
     * methods need a started server.
     */
    private static RuleStore store;
    private static RuleTemplates templates;
    /**
     * Always replaced whole, never mutated, so readers on other threads see either the old or the
     * new rule set complete.
     */
    private static volatile Rules active = Rules.empty();
    /**
     * Copy received through `clientRules(Rules)`, returned by `rules()` only while no server is
     * set.
     */
    private static volatile Rules clientRules = Rules.empty();
    private static boolean smokePassed;
    /**
     * Countdown in server ticks; zero means no pending stop.
     */
    private static int smokeStopTicks;
    /**
     * Keys already logged by `warnOnce`; cleared when the server stops, so each key warns at most
     * once per server run.
     */
    private static final Set<String> WARNED = new HashSet<>();
    private FrameworkControl() {}
    public static MinecraftServer server() { return server; }
    public static Rules rules() { return server == null ? clientRules : active; }
    public static void clientRules(Rules rules) {
        // A null argument is ignored, leaving the previous client rules in place.
        if (rules != null) clientRules = rules;
    }
    public static void warnOnce(String key, Exception failure) {
        // `Set.add` returns false for a key already present, so only the first failure per key is
        // logged, and only its `toString` without a stack trace.
        if (WARNED.add(key)) LOG.warn("FrameworkControl could not read/apply {}: {}", key, failure.toString());
    }
    /**
     * Registers every handler once; calling it twice would register each listener twice.
     */
    public static void init() {
        templates = new RuleTemplates(Platform.getConfigFolder());
        // A failure here is logged and swallowed, so startup continues and worlds still read their
        // own rules files.
        try { templates.ensureGlobal(); }
        catch (IOException failure) { LOG.error("Could not read/create global defaults at {}; existing world rules remain independent", templates.globalStore().path(), failure); }
        RaceRespawnQueue.init();
        LifecycleEvent.SERVER_STARTED.register(FrameworkControl::start);
        // Teardown order matters little, but every static is reset so the next `start` begins from
        // empty rules and an empty warning set.
        LifecycleEvent.SERVER_STOPPED.register(ignored -> {
            EntityOverrides.stop();
            MobSkillHooks.stop();
            Catalog.clear();
            FrameworkHooks.clear();
            SkillEnergyHooks.clear();
            server = null;
            active = Rules.empty();
            clientRules = Rules.empty();
            WARNED.clear();
            FrameworkControlNetwork.clear();
            WorldgenServerIndex.stop();
            WorldgenNetwork.clear();
            // With the stop property set, the outcome of the smoke run is logged before the exit
            // thread is started.
            if (Boolean.getBoolean("tensura_framework_control.smoke.stop")) {
                LOG.info("FRAMEWORK_CONTROL_SERVER_STOPPED passed={} pid={}", smokePassed, ProcessHandle.current().pid());
                // Exit the process shortly after shutdown so the smoke run reports its result as the exit code
                Thread.ofPlatform().daemon().name("framework-control-smoke-exit").start(() -> {
                    // As a daemon, this thread does not hold the JVM open on its own; after two
                    // seconds it exits with 0 when `smokePassed` is set, otherwise 1.
                    try { Thread.sleep(2_000); }
                    catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
                    System.exit(smokePassed ? 0 : 1);
                });
            }
        });
        // Server side only: the mastery increment is rewritten by `RuleMath.scaledIncrement` from
        // the current mastery, the event's increment and the `mastery_multiplier` of rule entry
        // `skill:<id>`, which defaults to 1.0 when absent.
        SkillEvents.SKILL_MASTERY.register((instance, entity, multiplier) -> {
            if (!entity.level().isClientSide) {
                ProgressHooks.track(instance);
                double factor = rules().value("skill:" + instance.getSkillId(),
                        "mastery_multiplier", 1.0);
                multiplier.set(RuleMath.scaledIncrement(instance.getMastery(), multiplier.get(), factor));
            }
            // Passing lets the event continue to other listeners with the modified multiplier.
            return EventResult.pass();
        });
        TensuraSkillEvents.SKILL_LEARNING.register((instance, entity, mode, times, value) -> {
            if (!entity.level().isClientSide) {
                // With no prior learning count and negative mastery the event is treated as
                // acquisition, and the mastery itself is the base; otherwise the base is the
                // per-mode double stored in the instance tag under the key from `getModeId`.
                boolean acquiring = times <= 0 && instance.getMastery() < 0;
                double current = acquiring ? instance.getMastery() :
                        instance.getOrCreateTag().getDouble(((TensuraSkill) instance.getSkill()).getModeId(instance, mode));
                // The learning multiplier applies only to skills `SkillLearningSupport.gain`
                // accepts; all others keep factor 1.0.
                double factor = SkillLearningSupport.gain(instance.getSkill())
                        ? rules().value("skill:" + instance.getSkillId(), "learning_multiplier", 1.0)
                        : 1.0;
                double scaled = RuleMath.scaledIncrement(current, value.get(), factor);
                if (acquiring) {
                    // The excess from `LearningProgress` is added after scaling, so it is not
                    // multiplied by the factor.
                    scaled += LearningProgress.excess(instance);
                }
                value.set(scaled);
            }
            return EventResult.pass();
        });
        // Bare `/tensuracontrol` sends a panel snapshot to the calling player and fails for
        // non-player sources; `reload`, `export` and `save-defaults` need permission level 2.
        CommandRegistrationEvent.EVENT.register((dispatcher, access, selection) -> dispatcher.register(Commands.literal("tensuracontrol")
                .executes(context -> { FrameworkControlNetwork.snapshot(context.getSource().getPlayerOrException(), true); return 1; })
                .then(Commands.literal("reload").requires(source -> source.hasPermission(2)).executes(context -> {
                    // Any exception from `reload` becomes a failure message and result 0, leaving
                    // `active` as it was.
                    try { reload(); context.getSource().sendSuccess(() -> Component.translatable("tensura_framework_control.reloaded"), true); return 1; }
                    catch (Exception failure) { context.getSource().sendFailure(Component.literal(failure.getMessage())); return 0; }
                }))
                .then(Commands.literal("export").requires(source -> source.hasPermission(2)).executes(context -> {
                    try {
                        // Writes `catalog.json` next to the world's `rules.json`, replacing any
                        // earlier export.
                        Path file = store.path().resolveSibling("catalog.json");
                        Files.writeString(file, RuleStore.JSON.toJson(Catalog.build(server)));
                        context.getSource().sendSuccess(() -> Component.literal(file.toString()), false);
                        return 1;
                    } catch (IOException failure) { context.getSource().sendFailure(Component.literal(failure.getMessage())); return 0; }
                }))
                .then(Commands.literal("save-defaults").requires(source -> source.hasPermission(2)).executes(context -> {
                    try {
                        saveDefaults();
                        context.getSource().sendSuccess(() -> Component.translatable(
                                "tensura_framework_control.defaults_saved", templates.globalStore().path().toString()), true);
                        return 1;
                    } catch (IOException failure) { context.getSource().sendFailure(Component.literal(failure.getMessage())); return 0; }
                }))));
        // Smoke hooks see the join before the player receives the regular snapshot.
        PlayerEvent.PLAYER_JOIN.register(player -> {
            if (Boolean.getBoolean("tensura_framework_control.concurrent.smoke")) ConcurrentServerSmoke.joined(player);
            if (Boolean.getBoolean("tensura_framework_control.link.smoke")) LinkServerSmoke.joined(player);
            FrameworkControlNetwork.snapshot(player, false);
        });
        // Two separate quit listeners drop the player's state from the panel and worldgen
        // networks.
        PlayerEvent.PLAYER_QUIT.register(player -> FrameworkControlNetwork.forget(player.getUUID()));
        PlayerEvent.PLAYER_QUIT.register(player -> WorldgenNetwork.forget(player.getUUID()));
        // The countdown decrements only while positive, so it halts the server exactly once when
        // it reaches zero; each enabled smoke halts as soon as its `tick` reports completion,
        // recording its result first.
        TickEvent.SERVER_POST.register(running -> {
            if (smokeStopTicks > 0 && --smokeStopTicks == 0) running.halt(false);
            if (Boolean.getBoolean("tensura_framework_control.concurrent.smoke") && ConcurrentServerSmoke.tick(running)) {
                smokePassed = ConcurrentServerSmoke.passed();
                running.halt(false);
            }
            if (Boolean.getBoolean("tensura_framework_control.world.smoke") && WorldPersistenceSmoke.tick(running)) {
                smokePassed = WorldPersistenceSmoke.passed();
                running.halt(false);
            }
            if (Boolean.getBoolean("tensura_framework_control.link.smoke") && LinkServerSmoke.tick(running)) {
                smokePassed = LinkServerSmoke.passed();
                running.halt(false);
            }
            if (Boolean.getBoolean("tensura_framework_control.server.worldgen.smoke") && WorldgenServerSmoke.tick(running)) {
                smokePassed = WorldgenServerSmoke.passed();
                running.halt(false);
            }
        });
    }
    /**
     * Runs on server start: resets state, opens the world store, imports, seeds, loads and
     * validates rules, then starts the hooks and any requested smoke runs.
     */
    private static void start(MinecraftServer running) {
        server = running;
        // Cleared before loading so that if anything below throws, the server runs with empty
        // rules instead of a previous world's.
        active = Rules.empty();
        smokeStopTicks = 0;
        // The store lives at `<world>/serverconfig/tensura_framework_control/rules.json`.
        store = new RuleStore(server.getWorldPath(LevelResource.ROOT)
                .resolve("serverconfig/tensura_framework_control/rules.json"));
        // Built here only for the entry count in the ready log.
        List<com.garvelia.tensura_framework_control.catalog.CatalogEntry> catalog =
                com.garvelia.tensura_framework_control.catalog.Catalog.build(server);
        try {
            // Legacy rules found under the world root are imported into the store, passing the
            // same publishability check as later edits.
            if (com.garvelia.tensura_framework_control.compat.LegacyIdentity.importRules(
                    server.getWorldPath(LevelResource.ROOT), store, FrameworkControl::ensurePublishable)) {
                LOG.info("Imported previous prototype rules into {}; original file retained", store.path());
            }
            // Seeding comes before reading so a new world starts from the global template; a file
            // still missing after validation is written so the file exists on disk.
            templates.seedWorld(store, FrameworkControl::ensurePublishable);
            Rules loaded = store.read();
            ensurePublishable(loaded);
            if (!java.nio.file.Files.exists(store.path())) store.write(loaded);
            active = loaded;
        } catch (Exception failure) {
            LOG.error("FrameworkControl rules were not applied; fix {} then reload", store.path(), failure);
        }
        LOG.info("Tensura Framework Control ready: {} catalog entries, rule revision {}, world {}",
                catalog.size(), active.revision(), store.path());
        // The hooks start whether or not rules loaded.
        EntityOverrides.start(server);
        MobSkillHooks.start(server);
        WorldgenServerIndex.start(server);
        // The network gets a supplier, so it reads the current index each time it needs it.
        WorldgenNetwork.serverIndex(WorldgenServerIndex::current);
        if (Boolean.getBoolean("tensura_framework_control.concurrent.smoke")) ConcurrentServerSmoke.start(server, store);
        if (Boolean.getBoolean("tensura_framework_control.world.smoke")) WorldPersistenceSmoke.start(server);
        if (Boolean.getBoolean("tensura_framework_control.link.smoke")) LinkServerSmoke.start(server, store);
        if (Boolean.getBoolean("tensura_framework_control.smoke")) {
            LOG.info("FRAMEWORK_CONTROL_SMOKE_STARTED pid={}", ProcessHandle.current().pid());
            // Any `Throwable` counts as a failed run; the `finally` schedules a halt after 40
            // ticks whether the smoke passed or not.
            try { RuntimeSmoke.run(server); smokePassed = true; }
            catch (Throwable failure) { LOG.error("FRAMEWORK_CONTROL_SMOKE_FAILED", failure); }
            finally { if (Boolean.getBoolean("tensura_framework_control.smoke.stop")) smokeStopTicks = 40; }
        }
    }
    /**
     * Changes one numeric property after a permission and revision check; permission below 2
     * reports the permission key, any other rejection the revision key. The new rules are written
     * before `active` is swapped, so a failed write leaves the live rules unchanged.
     */
    public static void edit(int permission, long revision, String entry, String property, Double value, String actor) throws IOException {
        if (!RuleMath.mayEdit(permission, revision, active.revision())) {
            throw new IllegalArgumentException(permission < 2
                    ? "tensura_framework_control.error.permission"
                    : "tensura_framework_control.error.revision");
        }
        // The entry and field must exist in the freshly built catalog, and the field validates the
        // value before any rule is built.
        List<com.garvelia.tensura_framework_control.catalog.CatalogEntry> catalog = Catalog.build(server);
        com.garvelia.tensura_framework_control.catalog.CatalogEntry selected = catalog.stream()
                .filter(row -> row.key().equals(entry)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown catalog entry: " + entry));
        selected.fields().stream().filter(field -> field.key().equals(property)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown field: " + property))
                .validate(value);
        Rules next = active.change(entry, property, value);
        Catalog.validate(next, catalog, true);
        RaceSkillValidator.validate(next, true);
        ensurePublishable(next);
        store.write(next);
        // Runs while `active` still holds the previous rules.
        ProgressHooks.preserveRewards(server);
        active = next;
        LOG.info("FrameworkControl rule edit at {} by {}: {} {} -> {} (revision {})",
                Instant.now(), actor, entry, property, value, next.revision());
        broadcast();
    }
    /**
     * Removal support comes from the catalog row's options: kind `intrinsic` reads the intrinsic
     * flag and every other kind the learnable flag; a row without options never permits removal.
     */
    public static void editRaceSkill(int permission, long revision, String entry, String kind, String operation,
                                     String skill, String actor) throws IOException {
        RaceSkillEdits.access(permission, revision, active);
        CatalogEntry selected = Catalog.build(server).stream().filter(row -> row.key().equals(entry)
                        && row.kind().equals("race")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown race catalog entry"));
        CatalogEntry.RaceSkillOptions options = selected.raceSkillOptions();
        boolean removal = options != null && ("intrinsic".equals(kind)
                ? options.intrinsicRemovalSupported() : options.learnableRemovalSupported());
        Rules next = RaceSkillEdits.change(active, permission, revision, entry, kind, operation, skill,
                RaceSkillValidator::registeredRace, RaceSkillValidator::registeredSkill,
                RaceSkillValidator::learnableSkill, removal);
        publishRaceSkillPolicy(next, entry, actor);
    }

    /**
     * Validation of access and the race ID happens inside `RaceSkillEdits.reset`; the result is
     * published like any other race edit.
     */
    public static void resetRaceSkills(int permission, long revision, String entry, String actor) throws IOException {
        publishRaceSkillPolicy(RaceSkillEdits.reset(active, permission, revision, entry,
                RaceSkillValidator::registeredRace), entry, actor);
    }

    /**
     * Replaces a race's whole skill policy; a null policy resets the race instead. The policy is
     * validated alone, then its removal lists are checked against what the catalog row supports.
     */
    public static void updateRaceSkillPolicy(int permission, long revision, String entry,
                                             com.garvelia.tensura_framework_control.rule.RaceSkillPolicy policy,
                                             String actor) throws IOException {
        RaceSkillEdits.access(permission, revision, active);
        RaceSkillPolicy.raceKey(entry);
        // Strips the `race:` prefix to check the bare registry ID.
        if (!RaceSkillValidator.registeredRace(entry.substring("race:".length()))) {
            throw new IllegalArgumentException("Unknown race registry ID");
        }
        if (policy == null) { resetRaceSkills(permission, revision, entry, actor); return; }
        // A rule set holding only this policy, so validation sees this race and nothing else.
        RaceSkillValidator.validate(new Rules(3, revision, Map.of(), Map.of(entry, policy)), false);
        CatalogEntry selected = Catalog.build(server).stream().filter(row -> row.key().equals(entry))
                .findFirst().orElseThrow();
        CatalogEntry.RaceSkillOptions options = selected.raceSkillOptions();
        // Either removal list being non-empty is rejected unless the catalog row supports that
        // kind of removal.
        if ((!policy.intrinsicRemove().isEmpty() && (options == null || !options.intrinsicRemovalSupported()))
                || (!policy.learnableRemove().isEmpty() && (options == null || !options.learnableRemovalSupported()))) {
            throw new IllegalArgumentException("Native skill removal is unsupported");
        }
        publishRaceSkillPolicy(active.changeRaceSkills(entry, policy), entry, actor);
    }

    /**
     * Shared publish step for race edits: validate, write, then swap and broadcast, so a failed
     * write leaves `active` unchanged.
     */
    private static void publishRaceSkillPolicy(Rules next, String entry, String actor) throws IOException {
        ensurePublishable(next);
        store.write(next);
        active = next;
        LOG.info("FrameworkControl future race skills edited at {} by {}: {} -> {} (revision {})",
                Instant.now(), actor, entry, next.raceSkillPolicy(entry), next.revision());
        broadcast();
    }

    /**
     * Same flow as `editRaceSkill`, but the entry must be a `mob` catalog row and mob validators
     * are used.
     */
    public static void editMobSkill(int permission, long revision, String entry, String kind,
                                    String operation, String skill, String actor) throws IOException {
        MobSkillEdits.access(permission, revision, active);
        CatalogEntry selected = Catalog.build(server).stream().filter(row -> row.key().equals(entry)
                        && row.kind().equals("mob")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown mob catalog entry"));
        CatalogEntry.RaceSkillOptions options = selected.raceSkillOptions();
        boolean removal = options != null && ("intrinsic".equals(kind)
                ? options.intrinsicRemovalSupported() : options.learnableRemovalSupported());
        Rules next = MobSkillEdits.change(active, permission, revision, entry, kind, operation, skill,
                MobSkillValidator::registeredMob, MobSkillValidator::registeredSkill,
                MobSkillValidator::learnableSkill, removal);
        publishMobSkillPolicy(next, entry, actor);
    }

    public static void resetMobSkills(int permission, long revision, String entry, String actor) throws IOException {
        publishMobSkillPolicy(MobSkillEdits.reset(active, permission, revision, entry,
                MobSkillValidator::registeredMob), entry, actor);
    }

    public static void updateMobSkillPolicy(int permission, long revision, String entry,
                                            RaceSkillPolicy policy, String actor) throws IOException {
        MobSkillEdits.access(permission, revision, active);
        // The `mob:` prefix is stripped when present before the registry check.
        if (!MobSkillValidator.registeredMob(entry.startsWith("mob:") ? entry.substring("mob:".length()) : "")) {
            throw new IllegalArgumentException("Unknown mob registry ID");
        }
        // The change is applied first so validation uses the new revision; a null or empty policy
        // is validated as no policy.
        Rules next = active.changeMobSkills(entry, policy);
        MobSkillValidator.validate(new Rules(3, next.revision(), Map.of(), Map.of(),
                policy == null || policy.isEmpty() ? Map.of() : Map.of(entry, policy)), false);
        publishMobSkillPolicy(next, entry, actor);
    }

    private static void publishMobSkillPolicy(Rules next, String entry, String actor) throws IOException {
        // Same order as the race publish: nothing is swapped or broadcast if the check or the
        // write throws.
        ensurePublishable(next); store.write(next); active = next;
        LOG.info("FrameworkControl future mob skills edited at {} by {}: {} -> {} (revision {})",
                Instant.now(), actor, entry, next.mobSkillPolicy(entry), next.revision());
        broadcast();
    }
    /**
     * Writes the live entries and race and mob policies to the global store with revision 0,
     * leaving the world file and `active` untouched.
     */
    public static void saveDefaults() throws IOException {
        templates.globalStore().write(new Rules(3, 0, active.entries(), active.raceSkills(), active.mobSkills()));
    }
    // Rejects rules that fail validation or cannot be encoded, decoded and chunked as a panel snapshot
    private static void ensurePublishable(Rules candidate) {
        // The catalog is rebuilt with the candidate rules applied, so validation and the snapshot
        // reflect the rules about to go live.
        List<com.garvelia.tensura_framework_control.catalog.CatalogEntry> catalog =
                Catalog.buildWithRules(server, candidate);
        Catalog.validate(candidate, catalog, true);
        RaceSkillValidator.validate(candidate, catalog, true);
        String document = PanelSnapshot.encode(new PanelSnapshot(candidate, true, catalog));
        // The decoded result is discarded; decoding and splitting run only so a snapshot that
        // cannot round-trip or be chunked throws here.
        PanelSnapshot.decode(document);
        SnapshotChunks.split(document);
    }

    /**
     * Re-reads the world file, validates it and publishes it under a revision above both the live
     * and the file revision, so the revision only moves forward: live 7 and file 5 give 8, live 3
     * and file 9 give 10. `incrementExact` throws instead of wrapping at `Long.MAX_VALUE`.
     */
    public static void reload() throws IOException {
        templates.seedWorld(store, FrameworkControl::ensurePublishable);
        Rules loaded = store.read();
        Catalog.validate(loaded, Catalog.build(server), true);
        RaceSkillValidator.validate(loaded, true);
        Rules next = new Rules(3,
                Math.incrementExact(Math.max(active.revision(), loaded.revision())),
                loaded.entries(), loaded.raceSkills(), loaded.mobSkills());
        ensurePublishable(next);
        store.write(next);
        ProgressHooks.preserveRewards(server);
        active = next;
        broadcast();
    }
    /**
     * Does nothing without a server; a failure for one player is logged and the loop continues
     * with the rest.
     */
    private static void broadcast() {
        if (server == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            try { FrameworkControlNetwork.snapshot(player, false); }
            catch (RuntimeException failure) { LOG.warn("Could not synchronize rules to {}", player.getUUID(), failure); }
        }
    }
}
