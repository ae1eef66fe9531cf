/*
 * Runs a tick-driven client test against a live dedicated-server connection. It opens the real
 * catalog, edits the skill lists of one race and then one mob by pressing the real screen buttons,
 * and checks after each save that the server acknowledged it and that the rules revision rose by
 * exactly one. Progress is kept in static fields: the stage number, the ticks spent in that stage,
 * the awaited request id, and the acknowledgement that actualSaved fills in when the server
 * callback arrives. The screens' private fields are read and their controls driven through
 * reflection. tick must be called every client tick until it returns true. Any failure is logged
 * with its stage and rethrown.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.ServerData;

/** Drives the actual catalog-to-roster menu and current-skill search workflow. */
public final class RaceSkillUiSmoke {
    /**
     * The guard accepts a game directory only if it equals one of the two loader run/client
     * subdirectories under this normalized root, and only if neither path resolves through a link.
     */
    private static final Path REPOSITORY =
            Path.of("D:/github/tensura-framework-control").toAbsolutePath().normalize();
    /**
     * Race and mob keys carry a kind prefix and are matched exactly against catalog row keys; the
     * two skill ids are bare and are matched as "skill:" + id in choose.
     */
    private static final String HUMAN = "race:tensura:human";
    private static final String MOB = "mob:minecraft:zombie";
    private static final String INTRINSIC = "tensura:great_sage";
    private static final String LEARNABLE = "tensura:magic_sense";

    /**
     * Index of the current branch in tick's switch; advance is the only method that changes it,
     * and it resets ticks at the same time.
     */
    private static int stage;
    /**
     * Ticks counted in the current stage, including ticks spent waiting for the world to load; a
     * stage that goes past 200 fails the run, and several stages idle until at least 6 have
     * passed.
     */
    private static int ticks;
    /**
     * nanoTime taken when guard succeeds; the whole run must finish within 240 seconds of it.
     */
    private static long started;
    /**
     * Rules revision seen at stage 0. The Nth save is expected to produce exactly initialRevision
     * + N, so the sixth save must land on initialRevision + 6.
     */
    private static long initialRevision;
    /**
     * Request id read from the screen's pending object right after a button press; -1 means
     * nothing is awaited yet.
     */
    private static long awaitedRequest = -1L;
    /**
     * Set only by actualSaved, and only when the callback's request id equals awaitedRequest and
     * its revision is non-negative; awaitActualSave resets both fields to -1.
     */
    private static long acknowledgedRequest = -1L;
    private static long acknowledgedRevision = -1L;
    /**
     * Screen name last logged in stage 4, so the wait log is written only when the screen changes
     * or on every 40th tick.
     */
    private static String stage4Screen;
    /**
     * Becomes true once guard has validated the directories and the server connection; receiving
     * also depends on it.
     */
    private static boolean guarded;
    private static boolean done;
    /**
     * Ensures stage 4 opens the catalog at most once when the config screen is no longer showing.
     */
    private static boolean reopened;
    /**
     * Future completed by the screenshot callback. tick joins it as soon as it fails, so the
     * failure surfaces, and stages 6 and 13 wait for it to succeed.
     */
    private static CompletableFuture<Path> screenshotCompletion;
    /**
     * Normalized absolute game directory recorded by guard; the screenshot paths are resolved
     * under it.
     */
    private static Path owned;
    /**
     * Target screenshot file: guard sets the race name, and stage 12 switches it to the mob name
     * before the second capture.
     */
    private static Path screenshot;
    private static FrameworkControlScreen parent;
    private static RaceSkillConfigScreen config;
    /**
     * Copy of the catalog's numeric drafts taken before any list edit; after each back press the
     * drafts must equal it.
     */
    private static Map<PanelEditSession.Target, String> initialDrafts;

    private RaceSkillUiSmoke() {
    }

    /** Records the genuine controller callback without mistaking optimistic UI state for a saved request. */
    public static void actualSaved(long request, long revision) {
        // Callbacks are ignored unless the link flag is set, the guard has passed, the run is not
        // finished and a config screen has been bound.
        if (!receiving()) return;
        boolean before = pendingForLog();
        // The screen always receives the callback. Only a matching request with a non-negative
        // revision counts as the acknowledgement the stages wait for.
        config.saved(request, revision);
        if (request == awaitedRequest && revision >= 0L) {
            acknowledgedRequest = request;
            acknowledgedRevision = revision;
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_ACTUAL_SAVED request={} "
                        + "revision={} awaited={} matched={} retained_pending_before={} "
                        + "retained_pending_after={} screen={}",
                request, revision, awaitedRequest, request == awaitedRequest,
                before, pendingForLog(), screenName(Minecraft.getInstance()));
    }

    /** Records the genuine authoritative snapshot consumed by the visible race controller during validation. */
    public static void actualSnapshot(PanelSnapshot incoming) {
        if (!receiving()) return;
        boolean before = pendingForLog();
        // The snapshot is passed to the bound config screen before logging, so the second pending
        // value shows whether the update cleared the screen's request.
        config.update(incoming);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_ACTUAL_SNAPSHOT "
                        + "revision={} retained_pending_before={} retained_pending_after={} screen={}",
                incoming.rules().revision(), before, pendingForLog(),
                screenName(Minecraft.getInstance()));
    }

    /**
     * Boolean.getBoolean is true only when the system property exists and equals "true", ignoring
     * case.
     */
    private static boolean receiving() {
        return Boolean.getBoolean("tensura_framework_control.client.link.smoke") && guarded
                && !done && config != null;
    }

    /**
     * Reflection errors are rethrown unchecked because the callback methods that call this declare
     * no checked exceptions.
     */
    private static boolean pendingForLog() {
        try {
            return member(config, "pending") != null;
        } catch (Exception failure) {
            throw new IllegalStateException("Cannot inspect the owned race UI pending request", failure);
        }
    }

    private static String screenName(Minecraft client) {
        return client.screen == null ? "none" : client.screen.getClass().getSimpleName();
    }

    /**
     * Called right after a button press. It fails if the press left no pending request, then takes
     * that request's id and clears the previous acknowledgement, so an older save cannot satisfy
     * the next wait.
     */
    private static void awaitActualSave() throws Exception {
        Object pending = member(config, "pending");
        if (pending == null) throw new IllegalStateException(
                "Actual native button did not create a pending request");
        awaitedRequest = (Long) member(pending, "request");
        acknowledgedRevision = -1L;
        acknowledgedRequest = -1L;
    }

    /**
     * Both the request and the revision must match. For example, stage 4 passes only once
     * actualSaved has reported the second request with initialRevision + 2.
     */
    private static boolean acknowledged(long revision) {
        return acknowledgedRequest == awaitedRequest && acknowledgedRevision == revision;
    }

    /**
     * Returns true only after the final stage has passed; it returns false while a stage is
     * waiting or has just advanced, and it throws on any failed check or limit.
     */
    public static boolean tick(Minecraft client) throws Exception {
        if (!Boolean.getBoolean("tensura_framework_control.client.link.smoke")) {
            throw new IllegalStateException(
                    "Race UI validation requires the explicit client link flag");
        }
        if (done) return true;
        // The guard runs lazily on the first tick, which is also when the 240-second clock starts.
        if (!guarded) guard(client);
        try {
            // 240_000_000_000 nanoseconds is 240 seconds.
            if (System.nanoTime() - started > 240_000_000_000L) {
                throw new IllegalStateException("Race UI validation exceeded 240 seconds at stage "
                        + stage);
            }
            // Losing the connection at any stage is fatal and is never treated as a wait.
            if (client.screen instanceof DisconnectedScreen || client.getConnection() == null) {
                throw new IllegalStateException("Race UI validation lost its actual server connection");
            }
            // The pre-increment makes the first tick of a stage count as 1, so `ticks < 6` gives
            // five idle ticks after advance.
            if (++ticks > 200) {
                throw new IllegalStateException("Race UI stage exceeded 200 waiting ticks: " + stage);
            }
            // With no player or level loaded, for example around a respawn, the tick only waits,
            // but it still counts toward the 200-tick limit.
            if (client.player == null || client.level == null) return false;
            if (screenshotCompletion != null && screenshotCompletion.isCompletedExceptionally()) {
                // join rethrows the screenshot callback's failure as a CompletionException, which
                // the catch below logs and rethrows.
                screenshotCompletion.join();
            }
            PanelSnapshot snapshot = FrameworkControlClient.snapshot();
            if (snapshot == null) return false;

            switch (stage) {
                case 0 -> {
                    // The scenario assumes a fresh world: edit permission and no numeric, race or
                    // mob rules.
                    check(snapshot.canEdit() && snapshot.rules().entries().isEmpty()
                                    && snapshot.rules().raceSkills().isEmpty()
                                    && snapshot.rules().mobSkills().isEmpty(),
                            "race UI begins with authoritative administrator permission and empty rules");
                    initialRevision = snapshot.rules().revision();
                    // If the catalog is not yet showing, it is opened and the stage repeats on
                    // later ticks until the screen appears.
                    if (client.screen instanceof FrameworkControlScreen main) {
                        parent = main;
                    } else {
                        FrameworkControlClient.open();
                        return false;
                    }
                    // The drafts are copied so that later edits to the live map cannot change the
                    // baseline.
                    initialDrafts = new HashMap<>(drafts(parent));
                    openHuman(client);
                    choose(config, "intrinsic", INTRINSIC);
                    advance(1);
                    return false;
                }
                case 1 -> {
                    if (ticks < 6) return false;
                    check(button(config, "include").active,
                            "actual intrinsic Include button accepts the registered Great Sage");
                    // onPress invokes the real button handler directly rather than simulating a
                    // mouse click.
                    button(config, "include").onPress();
                    check(member(config, "pending") != null,
                            "intrinsic button creates a real pending server request");
                    awaitActualSave();
                    advance(2);
                    return false;
                }
                case 2 -> {
                    // The stage waits for three things: an acknowledgement at initialRevision + 1,
                    // a cleared pending field on the screen, and a client snapshot that has caught
                    // up. The exact equality check runs only after all three hold.
                    if (!acknowledged(initialRevision + 1L) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 1L) return false;
                    RaceSkillPolicy policy = snapshot.rules().raceSkillPolicy(HUMAN);
                    check(snapshot.rules().revision() == initialRevision + 1L
                                    && policy.intrinsicAdd().equals(List.of(INTRINSIC))
                                    && policy.learnableAdd().isEmpty(),
                            "intrinsic UI waits for acknowledgement and exact authoritative list snapshot");
                    choose(config, "learnable", LEARNABLE);
                    advance(3);
                    return false;
                }
                case 3 -> {
                    if (ticks < 6) return false;
                    check(button(config, "include").active,
                            "actual learnable Include button accepts Magic Sense's common learning framework");
                    button(config, "include").onPress();
                    check(member(config, "pending") != null,
                            "learnable button creates a second real pending server request");
                    awaitActualSave();
                    advance(4);
                    return false;
                }
                case 4 -> {
                    if (ticks < 6) return false;
                    String currentScreen = screenName(client);
                    // Logging every tick would flood the log, so only screen changes and every
                    // 40th tick are written.
                    if (!currentScreen.equals(stage4Screen) || ticks % 40 == 0) {
                        stage4Screen = currentScreen;
                        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_RESPAWN_WAIT "
                                        + "screen={} retained_pending={} actual_ack_request={} "
                                        + "actual_ack_revision={} snapshot_revision={} "
                                        + "race_ready={} reopened={}", currentScreen,
                                member(config, "pending") != null, acknowledgedRequest,
                                acknowledgedRevision, snapshot.rules().revision(),
                                LinkClientSmoke.raceReady(), reopened);
                    }
                    // Besides the second acknowledgement, this stage also waits for
                    // LinkClientSmoke.raceReady before checking the lists.
                    if (!acknowledged(initialRevision + 2L) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 2L
                            || !LinkClientSmoke.raceReady()) return false;
                    check(snapshot.rules().revision() == initialRevision + 2L
                                    && twoLists(snapshot.rules().raceSkillPolicy(HUMAN)),
                            "both UI saves have exact authoritative lists before the real respawn barrier");
                    // If the config screen is gone, the catalog is opened once and then awaited
                    // before Human is reopened through it. If the config screen survived, config
                    // is rebound to whatever instance is now showing.
                    if (!(client.screen instanceof RaceSkillConfigScreen)) {
                        if (!reopened) {
                            reopened = true;
                            FrameworkControl.LOG.info(
                                    "FRAMEWORK_CONTROL_RACE_SKILL_UI_REOPEN_QUERY "
                                            + "screen={} revision={}", currentScreen,
                                    snapshot.rules().revision());
                            FrameworkControlClient.open();
                            return false;
                        }
                        if (!(client.screen instanceof FrameworkControlScreen main)) return false;
                        parent = main;
                        openHuman(client);
                    } else {
                        config = (RaceSkillConfigScreen) client.screen;
                        check(config.raceKey().equals(HUMAN),
                                "respawn retained the actual Human list configuration");
                    }
                    // The learnable skill is selected again on the screen that is now current
                    // before stage 5 inspects it.
                    choose(config, "learnable", LEARNABLE);
                    advance(5);
                    return false;
                }
                case 5 -> {
                    if (ticks < 6) return false;
                    // This reads the screen's own private snapshot field rather than the
                    // client-wide snapshot, to prove that the menu shown holds both saved
                    // policies.
                    check(twoLists(((PanelSnapshot) member(config, "snapshot"))
                                    .rules().raceSkillPolicy(HUMAN))
                                    && member(config, "pending") == null,
                            "real menu after respawn displays both saved policies with no pending request");
                    // The capture runs before the reset, so the image shows the edited lists;
                    // stage 6 will not finish until the file is confirmed.
                    capture(client);
                    check(button(config, "resetAll").active,
                            "actual whole-race native-list restore button is available");
                    button(config, "resetAll").onPress();
                    check(member(config, "pending") != null,
                            "native-list restore creates the third atomic request");
                    awaitActualSave();
                    advance(6);
                    return false;
                }
                case 6 -> {
                    // The third save is the race reset; stage 6 also waits for the race screenshot
                    // to complete successfully.
                    if (!acknowledged(initialRevision + 3L) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 3L
                            || !screenshotReady()) return false;
                    check(snapshot.rules().revision() == initialRevision + 3L
                                    && snapshot.rules().raceSkills().isEmpty()
                                    && snapshot.rules().mobSkills().isEmpty()
                                    && snapshot.rules().entries().isEmpty(),
                            "three actual race UI transactions restore all list and numeric rules to empty");
                    check(button(config, "back").active,
                            "real return button is enabled after all acknowledgements");
                    button(config, "back").onPress();
                    // Identity comparison: the back press must make the parent panel object itself
                    // the current screen.
                    check(client.screen == config.parentPanel(),
                            "actual back control returns to its parent catalog");
                    check(drafts(config.parentPanel()).equals(initialDrafts),
                            "race list UI never changed original numeric drafts");
                    FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_PASS race={} "
                                    + "intrinsic={} learnable={} transactions=3 revision={} "
                                    + "native_respawn=true pid={} at={}", HUMAN, INTRINSIC,
                            LEARNABLE, snapshot.rules().revision(),
                            ProcessHandle.current().pid(), Instant.now());
                    // The parent is refreshed from the config screen because it may have been
                    // reopened after the respawn.
                    parent = config.parentPanel();
                    advance(7);
                    return false;
                }
                case 7 -> {
                    // No tick delay here, because stage 6 already left the parent catalog on
                    // screen.
                    check(client.screen == parent && snapshot.canEdit(),
                            "actual parent catalog remains active before monster editing");
                    openEntry(client, "mob", MOB);
                    choose(config, "intrinsic", INTRINSIC);
                    advance(8);
                    return false;
                }
                case 8 -> {
                    if (ticks < 6) return false;
                    check(button(config, "include").active,
                            "actual monster intrinsic Include button accepts a registered skill");
                    button(config, "include").onPress();
                    // Unlike the race stages, no pending check comes first here; awaitActualSave
                    // still fails if the press created no request.
                    awaitActualSave();
                    advance(9);
                    return false;
                }
                case 9 -> {
                    if (!acknowledged(initialRevision + 4L) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 4L) return false;
                    RaceSkillPolicy policy = snapshot.rules().mobSkillPolicy(MOB);
                    check(snapshot.rules().revision() == initialRevision + 4L
                                    && policy.intrinsicAdd().equals(List.of(INTRINSIC))
                                    && policy.learnableAdd().isEmpty()
                                    && snapshot.rules().raceSkills().isEmpty(),
                            "actual monster action acknowledged exact intrinsic policy without changing race lists");
                    choose(config, "learnable", LEARNABLE);
                    advance(10);
                    return false;
                }
                case 10 -> {
                    if (ticks < 6) return false;
                    check(button(config, "include").active,
                            "actual monster learnable Include button accepts the distinct common-learning skill");
                    button(config, "include").onPress();
                    awaitActualSave();
                    advance(11);
                    return false;
                }
                case 11 -> {
                    if (!acknowledged(initialRevision + 5L) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 5L) return false;
                    check(snapshot.rules().revision() == initialRevision + 5L
                                    && twoLists(snapshot.rules().mobSkillPolicy(MOB))
                                    && snapshot.rules().entries().isEmpty(),
                            "two actual monster saves acknowledged exact intrinsic and learnable lists without numeric changes");
                    // The config screen is the shared race/mob menu; it must still be bound to the
                    // zombie key and be the current screen.
                    check(config.entryKey().equals(MOB) && client.screen == config,
                            "shared actual menu remains on the exact monster type");
                    advance(12);
                    return false;
                }
                case 12 -> {
                    if (ticks < 6) return false;
                    // A separate mob file name keeps the race capture intact; it gets the same
                    // freshness check as in guard.
                    screenshot = owned.resolve("screenshots")
                            .resolve("link-mob-skill-edited-" + ProcessHandle.current().pid() + ".png");
                    if (Files.exists(screenshot, LinkOption.NOFOLLOW_LINKS)) {
                        throw new IllegalStateException("Monster UI screenshot must be a fresh owned PNG");
                    }
                    capture(client);
                    check(button(config, "resetAll").active,
                            "actual monster whole-list reset is enabled");
                    button(config, "resetAll").onPress();
                    awaitActualSave();
                    advance(13);
                    return false;
                }
                case 13 -> {
                    if (!acknowledged(initialRevision + 6L) || member(config, "pending") != null
                            || snapshot.rules().revision() < initialRevision + 6L
                            || !screenshotReady()) return false;
                    check(snapshot.rules().revision() == initialRevision + 6L
                                    && snapshot.rules().mobSkills().isEmpty()
                                    && snapshot.rules().raceSkills().isEmpty()
                                    && snapshot.rules().entries().isEmpty(),
                            "six actual list transactions restore all world rules to empty");
                    check(button(config, "back").active,
                            "actual monster return control is enabled after acknowledgement");
                    button(config, "back").onPress();
                    check(client.screen == config.parentPanel(),
                            "actual monster return control reopens catalog");
                    check(drafts(config.parentPanel()).equals(initialDrafts),
                            "monster skill lists preserved every original numeric draft");
                    // done is set before the final log, so any later tick returns true at once and
                    // the callbacks stop receiving.
                    done = true;
                    FrameworkControl.LOG.info("FRAMEWORK_CONTROL_MOB_SKILL_UI_PASS mob={} "
                                    + "intrinsic={} learnable={} transactions=3 revision={} "
                                    + "new_spawns_only=true pid={} at={}", MOB, INTRINSIC,
                            LEARNABLE, snapshot.rules().revision(), ProcessHandle.current().pid(),
                            Instant.now());
                }
                default -> throw new IllegalStateException(
                        "Unknown race UI validation stage " + stage);
            }
            // Reached only when stage 13 completes, because every other branch returns or throws.
            return true;
        } catch (Exception | Error failure) {
            FrameworkControl.LOG.error(
                    "FRAMEWORK_CONTROL_RACE_SKILL_UI_FAILED stage=" + stage, failure);
            throw failure;
        }
    }

    /**
     * Each add list must hold exactly its one skill, and both remove lists must be empty.
     */
    private static boolean twoLists(RaceSkillPolicy policy) {
        return policy.intrinsicAdd().equals(List.of(INTRINSIC))
                && policy.learnableAdd().equals(List.of(LEARNABLE))
                && policy.intrinsicRemove().isEmpty() && policy.learnableRemove().isEmpty();
    }

    /**
     * Validates the environment before any UI action. The game directory and the repository root
     * must be canonical paths with no links in them. The session must be a remote connection, not
     * an integrated server, to the loopback host on the port tied to the detected loader, and the
     * mod's network channel must be available. The screenshots folder must be a real directory and
     * the race screenshot must not exist yet.
     */
    private static void guard(Minecraft client) throws Exception {
        owned = client.gameDirectory.toPath().toAbsolutePath().normalize();
        boolean fabric = owned.equals(REPOSITORY.resolve("fabric/run/client"));
        boolean neo = owned.equals(REPOSITORY.resolve("neoforge/run/client"));
        // toRealPath resolves links, so any difference from the normalized path means the path
        // goes through a link.
        if ((!fabric && !neo) || !owned.toRealPath().equals(owned)
                || !REPOSITORY.toRealPath().equals(REPOSITORY)) {
            throw new IllegalStateException("Race UI validation allows only this repository's regular loader/run/client directory");
        }
        ServerData server = client.getCurrentServer();
        if (server == null) throw new IllegalStateException(
                "Race UI validation requires the actual Link test server");
        ServerAddress address = ServerAddress.parseString(server.ip);
        // The expected port depends on which loader directory matched, so each loader connects to
        // its own test server.
        if (!address.getHost().equals("127.0.0.1")
                || address.getPort() != (fabric ? 25577 : 25578)
                || client.getSingleplayerServer() != null
                || !FrameworkControlNetwork.available()) {
            throw new IllegalStateException("Race UI validation requires its actual compatible loopback dedicated-server connection");
        }
        Path images = owned.resolve("screenshots");
        // An existing screenshots entry that resolves elsewhere is rejected before
        // createDirectories could follow it.
        if (Files.exists(images, LinkOption.NOFOLLOW_LINKS) && !images.toRealPath().equals(images)) {
            throw new IllegalStateException("Owned race UI screenshots cannot be redirected");
        }
        Files.createDirectories(images);
        // The check is repeated after creation because the directory may only exist from this
        // point on.
        if (!images.toRealPath().equals(images)) {
            throw new IllegalStateException("Owned race UI screenshots cannot traverse links");
        }
        // The process id in the name keeps each run's file distinct; an existing file with that
        // name aborts the run.
        screenshot = images.resolve("link-race-skill-edited-" + ProcessHandle.current().pid() + ".png");
        if (Files.exists(screenshot, LinkOption.NOFOLLOW_LINKS)) {
            throw new IllegalStateException("Race UI screenshot must be a fresh owned PNG");
        }
        started = System.nanoTime();
        guarded = true;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_GUARD directory={} address={} pid={}",
                owned, server.ip, ProcessHandle.current().pid());
    }

    private static void openHuman(Minecraft client) throws Exception {
        openEntry(client, "race", HUMAN);
    }

    /**
     * Opens the shared skill menu for one catalog row. It switches tabs only when needed, clears
     * the source filter, searches by the key with its kind prefix removed, and selects the exact
     * matching row. The roster button must then be both visible and enabled before it is pressed.
     */
    private static void openEntry(Minecraft client, String kind, String key) throws Exception {
        check(client.screen == parent,
                "real parent catalog is active before opening " + key);
        if (!member(parent, "kind").equals(kind)) {
            check(UiSmokeClicks.tab(parent, kind), "actual " + kind + " tab click is accepted");
        }
        editBox(parent, "source").setValue("");
        // Text after the first colon: "race:tensura:human" becomes "tensura:human" and
        // "mob:minecraft:zombie" becomes "minecraft:zombie".
        editBox(parent, "search").setValue(key.substring(key.indexOf(':') + 1));
        List<CatalogEntry> rows = filtered(parent);
        int index = exactIndex(rows, key);
        check(UiSmokeClicks.catalogRow(parent, index)
                        && key.equals(member(parent, "selectedKey")),
                "actual catalog row is selected: " + key);
        check(button(parent, "raceSkills").visible && button(parent, "raceSkills").active,
                "real skill-rule entry is enabled: " + key);
        button(parent, "raceSkills").onPress();
        check(client.screen instanceof RaceSkillConfigScreen screen
                        && screen.entryKey().equals(key),
                "actual entry opens shared roster menu: " + key);
        // From here on, config always refers to the screen that the button press actually opened.
        config = (RaceSkillConfigScreen) client.screen;
    }

    /**
     * Selects a skill in the given list tab. It first searches by registry id, then by the
     * displayed name, and checks that the selected id does not change. It then checks that a
     * resize keeps both the search text and the selection.
     */
    private static void choose(RaceSkillConfigScreen screen, String kind, String id)
            throws Exception {
        if (!member(screen, "kind").equals(kind)) {
            @SuppressWarnings("unchecked")
            Map<String, Button> tabs = (Map<String, Button>) member(screen, "tabs");
            check(tabs.get(kind).active, "actual " + kind + " list tab is enabled");
            tabs.get(kind).onPress();
        }
        editBox(screen, "source").setValue("");
        editBox(screen, "search").setValue(id);
        List<CatalogEntry> rows = filtered(screen);
        int index = exactIndex(rows, "skill:" + id);
        check(UiSmokeClicks.catalogRow(screen, index) && id.equals(member(screen, "selectedId")),
                "actual skill row selects " + id + " in " + kind + " list");
        // The display name comes from the row that was found, so the second search uses the name
        // the user would actually see.
        String displayed = ClientCatalogNames.name(rows.get(index)).getString();
        editBox(screen, "search").setValue(displayed);
        check(filtered(screen).stream().anyMatch(row -> row.id().equals(id))
                        && id.equals(member(screen, "selectedId")),
                "race picker searches current display name and preserves exact selected registry ID");
        // Calling resize with the current size rebuilds the screen's widgets, which tests that
        // state survives re-initialization.
        screen.resize(Minecraft.getInstance(), screen.width, screen.height);
        check(editBox(screen, "search").getValue().equals(displayed)
                        && id.equals(member(screen, "selectedId")),
                "race picker resize preserves current search and selected skill");
    }

    /**
     * Returns the first row whose key matches exactly; partial search matches are skipped, and a
     * missing key fails with AssertionError.
     */
    private static int exactIndex(List<CatalogEntry> rows, String key) {
        for (int index = 0; index < rows.size(); index++) {
            if (rows.get(index).key().equals(key)) return index;
        }
        throw new AssertionError("Actual UI search omitted " + key);
    }

    private static void capture(Minecraft client) {
        // The path is copied into a local so the callback checks the file requested now, even
        // after stage 12 reassigns screenshot.
        Path capturePath = screenshot;
        // The log tag is chosen from the entry bound at capture time.
        boolean mob = config.entryKey().startsWith("mob:");
        CompletableFuture<Path> captured = new CompletableFuture<>();
        screenshotCompletion = captured;
        // Only the file name is passed; the callback then requires capturePath, inside the game
        // directory's screenshots folder, to be a regular non-empty file.
        Screenshot.grab(client.gameDirectory, capturePath.getFileName().toString(),
                client.getMainRenderTarget(), ignored -> {
                    try {
                        if (!Files.isRegularFile(capturePath) || Files.size(capturePath) == 0) {
                            throw new IllegalStateException(
                                    "Roster UI screenshot was not written: " + capturePath);
                        }
                        FrameworkControl.LOG.info("{} {}",
                                mob ? "FRAMEWORK_CONTROL_MOB_SKILL_UI_SCREENSHOT"
                                        : "FRAMEWORK_CONTROL_RACE_SKILL_UI_SCREENSHOT",
                                capturePath);
                        captured.complete(capturePath);
                    } catch (Exception failure) {
                        captured.completeExceptionally(failure);
                    }
                });
    }

    /**
     * True only after a capture has finished without error; before the first capture it is false.
     */
    private static boolean screenshotReady() {
        return screenshotCompletion != null && screenshotCompletion.isDone()
                && !screenshotCompletion.isCompletedExceptionally();
    }

    private static void advance(int next) {
        stage = next;
        ticks = 0;
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * raises NoSuchFieldException.
     */
    private static Object member(Object screen, String name) throws Exception {
        Field field = screen.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    private static EditBox editBox(Object screen, String name) throws Exception {
        return (EditBox) member(screen, name);
    }

    private static Button button(Object screen, String name) throws Exception {
        return (Button) member(screen, name);
    }

    @SuppressWarnings("unchecked")
    private static List<CatalogEntry> filtered(Object screen) throws Exception {
        return (List<CatalogEntry>) member(screen, "filtered");
    }

    /**
     * Reads the drafts map of the PanelEditSession stored in the screen's "editing" field. The map
     * is returned as-is, so callers copy it when they need a baseline.
     */
    @SuppressWarnings("unchecked")
    private static Map<PanelEditSession.Target, String> drafts(FrameworkControlScreen screen)
            throws Exception {
        Field field = PanelEditSession.class.getDeclaredField("drafts");
        field.setAccessible(true);
        return (Map<PanelEditSession.Target, String>) field.get(member(screen, "editing"));
    }

    /**
     * A failed condition throws AssertionError with the description; a passing one is logged,
     * leaving one line per verified step.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RACE_SKILL_UI_CHECK_PASS {}", description);
    }

}
