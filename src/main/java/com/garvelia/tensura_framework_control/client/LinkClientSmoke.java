/*
 * Drives a real client from the title screen into a loopback server connection, then through
 * stages 0 to 9 in tick; each stage waits for a condition and performs panel actions through the
 * real screen. The network callbacks rejected, received, saved and receive only set flags and
 * counters, and tick's stage conditions read them, so server replies advance the sequence. receive
 * accepts the "ready" barrier only at stage 1 and "race_ready" only at stage 9. Any Throwable goes
 * to fail, which logs once, disconnects and stops the client; after stage 9 passes through
 * RaceSkillUiSmoke.tick, the run logs a pass and shuts down the same way.
 */
package com.garvelia.tensura_framework_control.client;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.ProtocolJson;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;

/** Physical client that reaches the live server through the user interface and rendering. */
public final class LinkClientSmoke {
    private static int stage;
    /**
     * Per-stage tick counter, reset to 0 on most stage changes.
     */
    private static int ticks;
    private static int received;
    /**
     * Holds the value of received at the start of stage 5, so stage 5 waits for a snapshot that
     * arrives after its queries.
     */
    private static int snapshotAtQuery;
    /**
     * Stage 4 waits for the first save acknowledgement and stage 8 for the second.
     */
    private static int saved;
    /**
     * Zero until the first tick; the overall timeout runs from there.
     */
    private static long started;
    /**
     * Revision of the first accepted snapshot; later checks expect +1 after the save, +2 after the
     * reset, and at least +4 at the race barrier.
     */
    private static long initialRevision;
    private static long readyRevision;
    private static boolean fixturesReady;
    private static boolean raceReady;
    private static boolean permissionDenied;
    private static boolean staleDenied;
    private static boolean busyDenied;
    private static boolean done;

    private LinkClientSmoke() {}

    /**
     * Maps three server error keys to flags and ignores any other reason; a flag once set is never
     * cleared.
     */
    public static void rejected(String reason) {
        if (reason.equals("tensura_framework_control.error.permission")) permissionDenied = true;
        else if (reason.equals("tensura_framework_control.error.revision")) staleDenied = true;
        else if (reason.equals("tensura_framework_control.error.busy")) busyDenied = true;
    }

    public static void received() {
        ++received;
    }

    public static void saved() {
        ++saved;
    }

    /** True after the server signals its race respawn barrier. */
    public static boolean raceReady() {
        return raceReady;
    }

    /** Records the server's baseline-fixture and race barriers. */
    public static void receive(String document) {
        // Signals are ignored once the run ends or unless the link smoke system property is
        // "true".
        if (done || !Boolean.getBoolean("tensura_framework_control.client.link.smoke")) return;
        try {
            JsonObject signal = ProtocolJson.object(document, 1024);
            ProtocolJson.version(signal);
            // The signal may carry only the protocol, link and revision fields.
            ProtocolJson.fields(signal, Set.of("protocol", "link", "revision"));
            String barrier = ProtocolJson.text(signal, "link", 16);
            if (barrier.equals("race_ready")) {
                // race_ready is accepted once, only in stage 9, and only at revision
                // initialRevision + 4 or later; for example, with initialRevision 7 it needs at
                // least 11.
                if (raceReady
                        || stage != 9
                        || ProtocolJson.integer(signal, "revision") < initialRevision + 4L)
                    throw new IllegalArgumentException("Unexpected race respawn barrier");
                raceReady = true;
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_LINK_CLIENT_RACE_READY revision={}",
                        ProtocolJson.integer(signal, "revision"));
                return;
            }
            // Any other barrier must be "ready", arrive first and arrive during stage 1.
            if (!barrier.equals("ready") || fixturesReady || stage != 1)
                throw new IllegalArgumentException("Unexpected link baseline barrier");
            readyRevision = ProtocolJson.integer(signal, "revision");
            if (readyRevision < 0L) throw new IllegalArgumentException("Invalid link baseline revision");
            fixturesReady = true;
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_CLIENT_FIXTURES_READY revision={}", readyRevision);
        } catch (Throwable failure) {
            // A malformed or out-of-order signal ends the run.
            fail(failure);
        }
    }

    public static void tick() {
        Minecraft client = Minecraft.getInstance();
        if (done) return;
        if (started == 0L) started = System.nanoTime();
        try {
            // A single 420-second limit for the whole run, not per stage.
            if (System.nanoTime() - started > 420_000_000_000L)
                throw new IllegalStateException("Client link timeout at stage " + stage);
            // Once connecting has begun, a disconnect screen fails the run immediately.
            if (stage > 0 && client.screen instanceof DisconnectedScreen)
                throw new IllegalStateException("Server disconnected at stage " + stage);
            // Replaces the onboarding screen so stage 0 can reach the title screen.
            if (client.screen instanceof AccessibilityOnboardingScreen)
                client.setScreen(new TitleScreen());
            PanelSnapshot snapshot = FrameworkControlClient.snapshot();
            // ticks increments only while in stage 0 on the title screen, so connecting waits for
            // 21 such ticks.
            if (stage == 0 && client.screen instanceof TitleScreen && ++ticks > 20) {
                String address = System.getProperty("tensura_framework_control.link.address", "127.0.0.1:25577");
                if (!address.startsWith("127.0.0.1:"))
                    throw new IllegalArgumentException("Link smoke is loopback only");
                ConnectScreen.startConnecting(
                        new TitleScreen(),
                        client,
                        ServerAddress.parseString(address),
                        new ServerData(
                                "Framework Control validation",
                                address,
                                ServerData.Type.OTHER),
                        false,
                        null);
                stage = 1;
                ticks = 0;
                return;
            }
            // Stage 1 needs both the barrier and a snapshot at exactly the barrier's revision, so
            // checks run against the server's baseline state.
            if (stage == 1
                    && fixturesReady
                    && client.player != null
                    && snapshot != null
                    && snapshot.rules().revision() == readyRevision) {
                check(
                        !snapshot.canEdit()
                                && snapshot.rules().entries().isEmpty(),
                        "real non-OP received read-only server snapshot");
                // Counts the skill registry by iterating it; the transported catalog must hold
                // exactly that many skill rows.
                long registered = 0L;
                for (ManasSkill ignored : SkillAPI.getSkillRegistry()) registered++;
                final long skillCount = registered;
                check(
                        snapshot.catalog().stream()
                                        .filter(row -> row.kind().equals("skill"))
                                        .count()
                                == skillCount,
                        "complete skill catalog transported across real connection");
                initialRevision = snapshot.rules().revision();
                FrameworkControlClient.open();
                stage = 2;
                ticks = 0;
                return;
            }
            if (stage == 2 && client.screen instanceof FrameworkControlScreen screen) {
                ++ticks;
                // At tick 10 the predator id is put into the search box for the label check, then
                // the search is cleared.
                if (ticks == 10) {
                    CatalogEntry predator = snapshot.catalog().stream()
                            .filter(row -> row.key().equals("skill:tensura:predator"))
                            .findFirst()
                            .orElseThrow();
                    ((EditBox) member(screen, "search")).setValue(predator.id());
                    ClientOnlySmoke.verifyNativeModeLabels(screen, predator);
                    ((EditBox) member(screen, "search")).setValue("");
                    check(
                            snapshot.rules().revision() == initialRevision
                                    && snapshot.rules().entries().isEmpty(),
                            "native display labels leave authoritative server rules unchanged");
                }
                // Ticks 20, 40 and 60 select tabs 0, 1 and 2 (skill, race, mob); ticks 30, 50 and
                // 70 take screenshots with suffixes 0, 1 and 2, for example (50 - 30) / 20 = 1.
                if (ticks == 20 || ticks == 40 || ticks == 60) tab(screen, ticks / 20 - 1);
                if (ticks == 30 || ticks == 50 || ticks == 70) screenshot(client, "link-readonly-" + (ticks - 30) / 20);
                if (ticks == 80) {
                    // Sent while the snapshot is still read-only; stage 3 waits for a permission
                    // error and then for a snapshot that allows editing.
                    FrameworkControlNetwork.editMobSkill(
                            initialRevision,
                            "mob:minecraft:zombie",
                            "intrinsic",
                            "include",
                            "tensura:great_sage");
                    stage = 3;
                }
                return;
            }
            if (stage == 3 && permissionDenied && snapshot != null && snapshot.canEdit()) {
                check(
                        snapshot.rules().revision() == initialRevision
                                && snapshot.rules().entries().isEmpty()
                                && snapshot.rules().mobSkills().isEmpty(),
                        "forged monster skill-list edit rejected and admin permission synchronized");
                FrameworkControlScreen screen = panel(client);
                tab(screen, 2);
                ((EditBox) member(screen, "search")).setValue("minecraft:zombie");
                CatalogEntry zombie = snapshot.catalog().stream()
                        .filter(row -> row.key().equals("mob:minecraft:zombie"))
                        .findFirst()
                        .orElseThrow();
                // Clicks the first visible catalog row, then the zombie's ep_bonus field.
                check(UiSmokeClicks.catalogRow(screen, 0)
                        && UiSmokeClicks.field(screen, zombie, "ep_bonus"), "actual adaptive monster EP selection");
                ((EditBox) member(screen, "value")).setValue("200");
                ((Button) member(screen, "save")).onPress();
                stage = 4;
                ticks = 0;
                return;
            }
            if (stage == 4 && saved == 1 && snapshot != null) {
                check(
                        snapshot.rules().get("mob:minecraft:zombie", "ep_bonus").doubleValue() == 200.0D
                                && snapshot.rules().revision() == initialRevision + 1L,
                        "real panel save acknowledged with authoritative rules");
                FrameworkControlScreen screen = panel(client);
                ((EditBox) member(screen, "value")).setValue("275");
                screenshot(client, "link-admin-edited");
                snapshotAtQuery = received;
                stage = 5;
                ticks = 0;
                return;
            }
            // ++ticks runs on every stage-5 tick. At tick 20 two queries go out back to back and
            // the second is expected to draw a busy error; the stage continues after tick 30 once
            // a newer snapshot and the busy error have both arrived.
            if (stage == 5 && ++ticks == 20) {
                FrameworkControlNetwork.query();
                FrameworkControlNetwork.query();
            } else if (stage == 5 && received > snapshotAtQuery && busyDenied && ticks > 30) {
                check(((EditBox) member(panel(client), "value")).getValue().equals("275"),
                        "refresh and busy response preserve unsaved input");
                FrameworkControlScreen screen = panel(client);
                // Resizing rebuilds the screen, which must keep the typed value.
                screen.resize(client, screen.width, screen.height);
                check(((EditBox) member(screen, "value")).getValue().equals("275"),
                        "screen resize preserves unsaved input");
                // Sends initialRevision although the current revision is one higher, so the server
                // is expected to answer with a revision error.
                FrameworkControlNetwork.edit(initialRevision, "mob:minecraft:zombie", "ep_bonus", 300.0D);
                stage = 6;
                return;
            }
            if (stage == 6 && staleDenied) {
                // After the stale error the saved value 200 must remain.
                check(snapshot.rules().get("mob:minecraft:zombie", "ep_bonus").doubleValue() == 200.0D, "stale error keeps current values");
                stage = 7;
                ticks = 0;
                return;
            }
            // Waits more than 20 ticks before pressing reset.
            if (stage == 7 && ++ticks > 20) {
                ((Button) member(panel(client), "reset")).onPress();
                stage = 8;
            }
            else if (stage == 8 && saved == 2 && snapshot != null) {
                check(
                        snapshot.rules().entries().isEmpty()
                                && snapshot.rules().revision() == initialRevision + 2L,
                        "panel reset acknowledged and synchronized");
                screenshot(client, "link-admin-reset");
                stage = 9;
            } else if (stage == 9 && RaceSkillUiSmoke.tick(client)) {
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_CLIENT_PASS pid={}", ProcessHandle.current().pid());
                done = true;
                // Disconnect and shut the client down.
                client.disconnect();
                client.stop();
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    private static void fail(Throwable failure) {
        // done is set before shutting down, so a second failure or a later tick does nothing.
        if (done) return;
        done = true;
        FrameworkControl.LOG.error("FRAMEWORK_CONTROL_LINK_CLIENT_FAILED", failure);
        Minecraft client = Minecraft.getInstance();
        client.disconnect();
        client.stop();
    }

    /**
     * Reopens the panel from the current snapshot when another screen is showing.
     */
    private static FrameworkControlScreen panel(Minecraft client) {
        if (!(client.screen instanceof FrameworkControlScreen))
            client.setScreen(new FrameworkControlScreen(FrameworkControlClient.snapshot()));
        return (FrameworkControlScreen) client.screen;
    }

    /**
     * Reads a private field of the panel by name; a missing field throws and ends the run through
     * fail.
     */
    private static Object member(FrameworkControlScreen screen, String name) throws ReflectiveOperationException {
        Field field = FrameworkControlScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(screen);
    }

    /**
     * tab must be 0, 1 or 2, matching skill, race and mob.
     */
    private static void tab(FrameworkControlScreen screen, int tab) throws ReflectiveOperationException {
        check(
                UiSmokeClicks.tab(screen, List.of("skill", "race", "mob").get(tab)),
                "actual adaptive tab selection");
    }

    private static void screenshot(Minecraft client, String name) {
        // Writes the screenshot PNG under the game directory; the result message is discarded.
        Screenshot.grab(
                client.gameDirectory,
                "framework-control-" + name + ".png",
                client.getMainRenderTarget(),
                message -> {});
    }

    private static void check(boolean pass, String check) {
        if (!pass) throw new AssertionError(check);
        // Logs each passed check so the run leaves a trail of what succeeded.
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_CLIENT_CHECK_PASS {}", check);
    }
}
