/*
 * Runs an end-to-end check of the packaged client in a freshly created world, one step per client
 * tick, with progress held in static fields. guard ties the run to the owned copy's saves
 * directory and picks a unique world name. tick then creates the world, opens the control panel,
 * saves a zombie EP rule, and checks that unsaved input survives tab switches, refresh and resize.
 * It then resets the rules, leaves, reloads the world and checks the saved rules file. Each check
 * logs a pass line or throws; any throwable reaches fail, which leaves the world and exits with
 * status 1, while the last stage exits with 0.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;

import org.lwjgl.glfw.GLFW;

/** Owned-world runtime evidence for the real packaged client/integrated server. */
public final class PackWorldSmoke {
    /**
     * Game directory the run must be in; guard also requires the saves directory to sit directly
     * under it.
     */
    private static final Path TEST_COPY = ProductionClientPaths.expected();
    private static final String PREFIX = "framework-control-pack-";
    /**
     * Current step of the run; tick assigns 0, 1, 3 through 12 and 70, where 70 sits between 7 and
     * 8 to delay the reset.
     */
    private static int stage;
    private static int menuTicks;
    private static int panelTicks;
    private static int enteredServerTick;
    private static int reenteredServerTick;
    private static long started;
    /**
     * Rule revision seen on first entering the world; the save must arrive as this plus 1 and the
     * reset as this plus 2.
     */
    private static long initialRevision;
    /**
     * System.nanoTime deadline before which stage 70 will not press reset, set half a second after
     * stage 7 finishes.
     */
    private static long resetAfterNanos;
    /**
     * Set only after guard succeeds; fail leaves the world and stops the client only when this is
     * true.
     */
    private static boolean guarded;
    private static boolean done;
    /**
     * Guards against tick being re-entered while a step is still running, for example through a
     * screen change it triggers.
     */
    private static boolean ticking;
    private static String world;
    private static String previousScreen;
    private static Path worldPath;
    private static Path rulesPath;
    /**
     * Snapshot seen before the panel is reopened; stage 7 waits until
     * FrameworkControlClient.snapshot() returns a different object, compared by reference.
     */
    private static PanelSnapshot beforeRefresh;

    private PackWorldSmoke() {
    }

    /**
     * Advances at most one stage per call; several branches return early and wait for a later tick
     * when their condition does not hold yet. Anything thrown, including failed checks, is passed
     * to fail, and ticking is always cleared afterwards.
     */
    public static void tick() {
        if (done || ticking) return;
        ticking = true;
        var client = Minecraft.getInstance();
        try {
        if (!guarded) guard(client);
        // The whole run is limited to 600 seconds after guard, measured in nanoseconds.
        if (System.nanoTime() - started > 600_000_000_000L)
            throw new IllegalStateException("Pack world timeout at stage " + stage);

        // Logs only changes of screen, so the log shows the screen sequence without repeating it
        // every tick.
        var screen = client.screen == null ? "InGame" : client.screen.getClass().getSimpleName();
        if (!screen.equals(previousScreen)) {
            previousScreen = screen;
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PACK_SCREEN stage={} screen={}", stage, screen);
        }
        if (client.screen instanceof AccessibilityOnboardingScreen)
            client.setScreen(new TitleScreen());
        // From stage 3 on, a world has been requested, so reaching the disconnected screen means
        // the run failed.
        if (client.screen instanceof DisconnectedScreen && stage > 2)
            throw new IllegalStateException("Pack disconnected during world validation at stage " + stage);
        // During world creation and reload, any confirmation dialog is answered by pressing its
        // first active button, and the tick ends there.
        if ((stage == 3 || stage == 10) && client.screen instanceof ConfirmScreen confirm) {
            for (var child : confirm.children())
                if (child instanceof Button button && button.active) {
                    FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PACK_CONFIRM stage={} screen={}", stage, screen);
                    button.onPress();
                    return;
                }
        }
        // Read once per tick; null while no snapshot has reached the client.
        var immutableSnapshot = FrameworkControlClient.snapshot();

        // Waits 20 ticks on the title screen before running the optional keybinding step and
        // opening world creation.
        if (stage == 0 && client.screen instanceof TitleScreen) {
            if (++menuTicks < 20) return;
            if (ProductionClientPaths.configured()) KeybindingUiSmoke.beforeWorld(client);
            stage = 1;
            CreateWorldScreen.openFresh(client, new TitleScreen());
            return;
        }
        // Fills the creation form with a fixed name, creative mode, commands, normal difficulty
        // and seed, and checks that the target folder does not exist yet.
        if (stage == 1 && client.screen instanceof CreateWorldScreen create) {
            var state = create.getUiState();
            state.setName(world);
            state.setGameMode(WorldCreationUiState.SelectedGameMode.CREATIVE);
            state.setAllowCommands(true);
            state.setDifficulty(Difficulty.NORMAL);
            state.setSeed("62024121");
            check(state.getTargetFolder().equals(world) && !Files.exists(worldPath),
                    "new world target remains unique and inside owned saves");
            // The stage is set before Enter is pressed, so confirmation dialogs raised by the
            // creation step are already answered by the stage 3 branch.
            stage = 3;
            check(create.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0), "original create-world action accepted");
            return;
        }

        // This block handles every stage except the first in-world tick of stage 3; the code after
        // it runs only when stage 3 has a player, a level and a snapshot.
        if (stage != 3 || client.player == null || client.level == null || immutableSnapshot == null) {
            if (stage == 4 && (client.screen instanceof FrameworkControlScreen
                    || Boolean.getBoolean("tensura_framework_control.publication.screenshots")
                    && client.screen instanceof RaceSkillConfigScreen)) {
                // With publication screenshots enabled, the panel may be covered by a config
                // screen, so the parent panel is fetched from the screenshot helper.
                var panel = client.screen instanceof FrameworkControlScreen main
                        ? main : PublicationScreenshotsSmoke.parentPanel();
                panelTicks++;
                // Panel ticks 20, 60 and 100 select tab index 0, 1 and 2 (skill, race, mob); (60 -
                // 20) / 40 = 1, for example.
                if (panelTicks == 20 || panelTicks == 60 || panelTicks == 100)
                    tab(panel, (panelTicks - 20) / 40);
                // Ten ticks after each tab switch, a screenshot is taken named with that tab
                // index; (70 - 30) / 40 = 1.
                if (panelTicks == 30 || panelTicks == 70 || panelTicks == 110)
                    screenshot(client, "pack-world-tab-" + ((panelTicks - 30) / 40));
                var elapsed = client.getSingleplayerServer().getTickCount() - enteredServerTick;
                var visualDone = Boolean.getBoolean("tensura_framework_control.publication.screenshots")
                        ? PublicationScreenshotsSmoke.tick(client, panel, panelTicks)
                        : CatalogVisualSmoke.tick(client, panel, panelTicks);
                // Continues only after 600 server ticks in the world, 120 panel ticks, and once
                // the visual helper reports it has finished.
                if (elapsed < 600 || panelTicks < 120 || !visualDone) return;
                verifyWorld(client);
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PACK_TICKS server_elapsed={} client_panel_ticks={} world_time={}",
                        elapsed, panelTicks, client.level.getGameTime());
                check(client.getSingleplayerServer().overworld().getGameRules()
                        .getBoolean(GameRules.RULE_DOMOBSPAWNING), "normal mob spawning remains enabled in owned world");
                // Selects the zombie EP field, types 200 and presses save through the panel's own
                // private fields.
                selectZombie(panel);
                ((EditBox) member(panel, "value")).setValue("200");
                ((Button) member(panel, "save")).onPress();
                stage = 5;
                return;
            }
            // Waits until the server's revision is exactly one above the initial value and the
            // panel no longer reports a pending save.
            if (stage == 5 && immutableSnapshot != null
                    && immutableSnapshot.rules().revision() == initialRevision + 1
                    && !pending(client)) {
                check(Double.valueOf(200.0).equals(immutableSnapshot.rules().get(
                        "mob:minecraft:zombie", "ep_bonus")), "real integrated panel save acknowledged with 200 EP rule");
                var panel = panel(client);
                ((EditBox) member(panel, "value")).setValue("275");
                tab(panel, 0);
                tab(panel, 2);
                selectZombie(panel);
                check(((EditBox) member(panel, "value")).getValue().equals("275"),
                        "switching catalog tabs keeps the original field draft");
                beforeRefresh = immutableSnapshot;
                stage = 6;
                panelTicks = 0;
                return;
            }
            // Waits 20 ticks, then reopens the panel so a fresh snapshot is requested.
            if (stage == 6 && ++panelTicks >= 20) {
                FrameworkControlClient.open();
                stage = 7;
                return;
            }
            // Compares by reference: a newly received snapshot object means the live refresh has
            // arrived.
            if (stage == 7 && immutableSnapshot != null && immutableSnapshot != beforeRefresh) {
                var panel = panel(client);
                check(((EditBox) member(panel, "value")).getValue().equals("275"),
                        "live integrated refresh preserves unsaved input");
                // Resizing at the same size rebuilds the screen, which would lose the draft if it
                // were stored only in the widgets.
                panel.resize(client, panel.width, panel.height);
                check(((EditBox) member(panel, "value")).getValue().equals("275"),
                        "live integrated resize preserves unsaved input");
                stage = 70;
                panelTicks = 0;
                // Reset is delayed by at least half a second and 20 ticks after the refresh
                // checks.
                resetAfterNanos = System.nanoTime() + 500_000_000L;
                return;
            }
            if (stage == 70 && ++panelTicks >= 20 && System.nanoTime() >= resetAfterNanos) {
                var panel = panel(client);
                ((Button) member(panel, "reset")).onPress();
                stage = 8;
                return;
            }
            // The reset is the second revision after entry, so the expected value is the initial
            // revision plus 2, with no rule entries left.
            if (stage == 8 && immutableSnapshot != null
                    && immutableSnapshot.rules().revision() == initialRevision + 2
                    && !pending(client)) {
                check(immutableSnapshot.rules().entries().isEmpty(),
                        "integrated panel reset restores native rules before leaving world");
                screenshot(client, "pack-world-reset");
                stage = 9;
                leaveWorld(client);
                return;
            }
            // Both the client's integrated server and the mod's server reference must be gone
            // before the saved files are read.
            if (stage == 9 && client.getSingleplayerServer() == null
                    && FrameworkControl.server() == null) {
                verifySaved();
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PACK_WORLD_SAVED world={} at={}",
                        world, Instant.now());
                stage = 10;
                // Reopens the same world by name; if opening is canceled, the callback fails the
                // run.
                client.createWorldOpenFlows().openWorld(world,
                        () -> fail(new IllegalStateException("Owned world reload canceled")));
                return;
            }
            // After reload, the synchronized revision must match the one stored on disk, proving
            // that the reset was persisted rather than rebuilt.
            if (stage == 10 && client.player != null && client.level != null && immutableSnapshot != null) {
                verifyWorld(client);
                verifyCatalog(immutableSnapshot);
                verifySaved();
                check(immutableSnapshot.canEdit()
                        && immutableSnapshot.rules().revision() == initialRevision + 2
                        && immutableSnapshot.rules().entries().isEmpty(),
                        "reopened owned world synchronizes persisted revision and native rules");
                // Stage 11 measures 200 server ticks from this point before taking the reload
                // screenshot.
                reenteredServerTick = client.getSingleplayerServer().getTickCount();
                FrameworkControlClient.open();
                stage = 11;
                return;
            }
            if (stage == 11 && client.screen instanceof FrameworkControlScreen
                    && client.getSingleplayerServer().getTickCount() - reenteredServerTick >= 200) {
                screenshot(client, "pack-world-reloaded");
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PACK_RELOAD_TICKS server_elapsed={} world_time={}",
                        client.getSingleplayerServer().getTickCount() - reenteredServerTick,
                        client.level.getGameTime());
                stage = 12;
                leaveWorld(client);
                return;
            }
            // Runs after leaving the reloaded world; done is set before stop, so any later failure
            // is ignored.
            if (stage == 12 && client.getSingleplayerServer() == null
                    && FrameworkControl.server() == null) {
                verifySaved();
                done = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PACK_WORLD_PASS world={} revision={} pid={} at={}",
                        world, initialRevision + 2, ProcessHandle.current().pid(), Instant.now());
                stop(client, true);
            }
            return;
        }

        // The optional keybinding and energy steps run on each in-world tick of stage 3 and hold
        // the run here until they return true.
        if (ProductionClientPaths.configured() && !KeybindingUiSmoke.tick(client)) return;
        if (ProductionClientPaths.configured() && !EnergyUiSmoke.tick(client)) return;
        // Re-read so the entry checks use the current snapshot rather than the one read at the top
        // of this tick.
        immutableSnapshot = FrameworkControlClient.snapshot();
        verifyWorld(client);
        verifyCatalog(immutableSnapshot);
        check(immutableSnapshot.canEdit() && immutableSnapshot.rules().entries().isEmpty(),
                "integrated creative host receives administrator snapshot with native rules");
        // Baseline for the revision arithmetic in stages 5, 8, 10 and verifySaved.
        initialRevision = immutableSnapshot.rules().revision();
        enteredServerTick = client.getSingleplayerServer().getTickCount();
        FrameworkControlClient.open();
        stage = 4;
        } catch (Throwable failure) {
            fail(failure);
        } finally {
            ticking = false;
        }
    }

    /**
     * Lets other code report a refused request; it counts only once guard has passed and before
     * the run is done.
     */
    public static void rejected(String reason) {
        if (guarded && !done)
            fail(new IllegalStateException("Pack validation request rejected at stage " + stage + ": " + reason));
    }

    /**
     * Checks the game directory, requires the saves directory to be TEST_COPY/saves with no
     * symbolic-link difference, and requires no world to be loaded yet. When it throws, fail marks
     * the run done but does not stop the client, because guarded is still false.
     */
    private static void guard(Minecraft client) throws Exception {
        var actual = client.gameDirectory.toPath().toAbsolutePath().normalize();
        ProductionClientPaths.verify(actual);
        var saves = client.getLevelSource().getBaseDir().toAbsolutePath().normalize();
        if (!saves.equals(TEST_COPY.resolve("saves")) || !saves.toRealPath().equals(saves))
            throw new IllegalStateException("Owned copy must have its own regular saves directory");
        // The name is the prefix, a UTC timestamp in yyyyMMdd-HHmmss form, a dash and the process
        // id, so repeated runs get different folders.
        world = PREFIX + DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
                .format(Instant.now()) + "-" + ProcessHandle.current().pid();
        worldPath = saves.resolve(world).normalize();
        rulesPath = worldPath.resolve("serverconfig/tensura_framework_control/rules.json");
        // The normalized world path must stay inside saves and must not exist yet, so the run
        // never reuses an existing world.
        if (!worldPath.startsWith(saves) || Files.exists(worldPath)
                || client.player != null || client.getSingleplayerServer() != null)
            throw new IllegalStateException("Pack smoke requires a fresh owned world from the main menu");
        guarded = true;
        started = System.nanoTime();
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PACK_WORLD_STARTED world={} copy={} pid={} at={}",
                world, actual, ProcessHandle.current().pid(), Instant.now());
    }

    /**
     * Compares the running server's root folder with worldPath, so any other loaded world fails
     * the check.
     */
    private static void verifyWorld(Minecraft client) {
        var server = client.getSingleplayerServer();
        check(server != null && server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                .equals(worldPath), "integrated server is running only the owned test world");
    }

    private static void verifyCatalog(PanelSnapshot snapshot) {
        long skills = 0;
        // The registry is counted by iterating it, and the number of skill rows in the snapshot
        // must equal that count exactly.
        for (var ignored : SkillAPI.getSkillRegistry()) skills++;
        var registered = skills;
        check(snapshot.catalog().stream().filter(
                row -> row.kind().equals("skill")).count() == registered,
                "production pack transports every actual registered skill");
        check(snapshot.catalog().stream().anyMatch(row -> row.kind().equals("race"))
                && snapshot.catalog().stream().anyMatch(row -> row.kind().equals("mob")),
                "production pack transports race and mob catalogs");
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PACK_CATALOG skills={} entries={}",
                registered, snapshot.catalog().size());
    }

    /**
     * Checks that level.dat exists and is not empty, and that the rules file holds the reset
     * state: revision initial plus 2 and no entries.
     */
    private static void verifySaved() throws Exception {
        check(Files.isRegularFile(worldPath.resolve("level.dat"))
                && Files.size(worldPath.resolve("level.dat")) > 0, "owned world level.dat was actually saved");
        var saved = new RuleStore(rulesPath).read();
        check(Files.isRegularFile(rulesPath) && saved.revision() == initialRevision + 2
                && saved.entries().isEmpty(), "owned world rules file retains authoritative reset revision");
    }

    /**
     * Throws unless the panel is the current screen, so callers fail instead of acting on another
     * screen.
     */
    private static FrameworkControlScreen panel(Minecraft client) {
        if (client.screen instanceof FrameworkControlScreen panel) return panel;
        throw new IllegalStateException("Expected live integrated panel");
    }

    private static boolean pending(Minecraft client) throws Exception {
        return (boolean) member(panel(client), "pending");
    }

    /**
     * Reads a private field of the panel by reflection; renaming a field such as value, save,
     * reset, search or pending makes this throw and fail the run.
     */
    private static Object member(FrameworkControlScreen panel, String name) throws Exception {
        var field = FrameworkControlScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(panel);
    }

    /**
     * Switches to the mob tab, filters by the zombie id, and clicks the first catalog row and its
     * ep_bonus field; orElseThrow fails the run if the snapshot has no zombie row.
     */
    private static void selectZombie(FrameworkControlScreen panel) throws Exception {
        tab(panel, 2);
        ((EditBox) member(panel, "search")).setValue("minecraft:zombie");
        var zombie = FrameworkControlClient.snapshot().catalog().stream()
                .filter(row -> row.key().equals("mob:minecraft:zombie")).findFirst().orElseThrow();
        check(UiSmokeClicks.catalogRow(panel, 0) && UiSmokeClicks.field(panel, zombie, "ep_bonus"),
                "actual adaptive monster EP selection");
    }

    /**
     * Index 0, 1 and 2 map to the skill, race and mob tabs; any other index throws.
     */
    private static void tab(FrameworkControlScreen panel, int tab) throws ReflectiveOperationException {
        check(UiSmokeClicks.tab(panel, List.of("skill", "race", "mob").get(tab)),
                "actual adaptive tab selection");
    }

    /**
     * Saves a PNG in the game directory named framework-control- plus the given name; the result
     * callback is ignored.
     */
    private static void screenshot(Minecraft client, String name) {
        Screenshot.grab(client.gameDirectory, "framework-control-" + name + ".png",
                client.getMainRenderTarget(), ignored -> {
                });
    }

    /**
     * Throws AssertionError, which tick catches and passes to fail; passing checks are logged one
     * line each.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_PACK_WORLD_CHECK_PASS {}", description);
    }

    private static void fail(Throwable failure) {
        // Only the first failure is handled; later calls, and calls after a pass, do nothing.
        if (done) return;
        done = true;
        FrameworkControl.LOG.error("FRAMEWORK_CONTROL_PACK_WORLD_FAILED stage={}", stage, failure);
        if (guarded) {
            var client = Minecraft.getInstance();
            leaveWorld(client);
            stop(client, false);
        }
    }

    /**
     * Disconnects the level when one exists, then the client, returning to the title screen;
     * stages 9 and 12 wait for the server to be gone.
     */
    private static void leaveWorld(Minecraft client) {
        if (client.level != null) client.level.disconnect();
        client.disconnect(new TitleScreen());
    }

    private static void stop(Minecraft client, boolean passed) {
        client.stop();
        // Exit is delayed two seconds on a daemon thread so the client can start shutting down;
        // the status is 0 for a pass and 1 for a failure.
        Thread.ofPlatform().daemon().name("framework-control-pack-smoke-exit").start(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            System.exit(passed ? 0 : 1);
        });
    }
}
