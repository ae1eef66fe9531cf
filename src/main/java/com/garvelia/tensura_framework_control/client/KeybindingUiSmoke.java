/*
 * Drives the client shortcut entry point and the client settings screen against a production world
 * fixture, as a staged smoke test. beforeWorld must run first, with no world loaded, and sets
 * preflight; tick is then called repeatedly, returning false until stage 4 passes and true from
 * then on. Static fields carry state between ticks: the rules captured at stage 0, which later
 * stages compare against, plus screens and snapshots kept by reference so a later stage can prove
 * nothing replaced them. Both entry points run guard first, and any failed condition surfaces as
 * an AssertionError from check or an IllegalStateException.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.config.UiAccessConfig;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.FrameworkControlPayload;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.UiAccessPolicy;
import com.garvelia.tensura_framework_control.rule.Rules;
import com.garvelia.tensura_framework_control.validation.ProductionClientPaths;

import dev.architectury.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.storage.LevelResource;

/** Exercises the real client shortcut, local settings, and production config. */
final class KeybindingUiSmoke {
    /**
     * Set only by beforeWorld; stage 0 asserts it, so a world run without the preflight fails.
     */
    private static boolean preflight;
    private static boolean done;
    /**
     * Ranges over 0 to 4 and changes only through advance.
     */
    private static int stage;
    /**
     * Stays 0 until the first advance, so stage 0 may wait for the world snapshot with no stage
     * timeout.
     */
    private static long deadline;
    /**
     * Stages 1 and 3 return false without acting until System.nanoTime passes this point.
     */
    private static long quietUntil;
    /**
     * Captured in stage 0 with the shortcut disabled and compared by reference in stage 1; stage 2
     * also waits for a snapshot other than blockedSnapshot.
     */
    private static Screen blockedScreen;
    private static PanelSnapshot blockedSnapshot;
    /**
     * Stage 4 requires a snapshot other than this one, so the shortcut panel must come from a
     * fresh server reply.
     */
    private static PanelSnapshot directSnapshot;
    private static Rules originalRules;

    private KeybindingUiSmoke() {}

    /** Tests the real input entrypoint before any production world is mounted. */
    static void beforeWorld(Minecraft client) throws Exception {
        // Repeat calls after a passing preflight do nothing.
        if (preflight) return;
        guard(client);
        check(
                client.level == null && client.player == null && client.getSingleplayerServer() == null,
                "preflight has no loaded world");
        // Screen and snapshot are compared by reference after the shortcut, so any replacement,
        // even an equal one, fails.
        Screen before = client.screen;
        PanelSnapshot snapshot = FrameworkControlClient.snapshot();
        FrameworkControlClient.openFromKeybinding();
        check(
                client.screen == before && FrameworkControlClient.snapshot() == snapshot,
                "real shortcut cannot open or query a panel outside a world");
        preflight = true;
    }

    /**
     * Returns true only once done is set; false means the caller should call again on a later
     * tick. Every call reruns guard and verifies the integrated server's world path before any
     * stage work.
     */
    static boolean tick(Minecraft client) throws Exception {
        if (done) return true;
        guard(client);
        IntegratedServer server = client.getSingleplayerServer();
        if (server == null)
            throw new IllegalStateException("Shortcut verification requires the owned integrated world");
        ProductionClientPaths.verifyWorld(
                server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize());
        // Compares against an absolute nanoTime point set by advance, so each stage after 0 gets
        // 30 seconds from the moment it was entered.
        if (deadline != 0L && System.nanoTime() > deadline)
            throw new IllegalStateException("Shortcut UI timeout at stage " + stage);

        if (stage == 0) {
            PanelSnapshot current = FrameworkControlClient.snapshot();
            // Waits until a server snapshot has arrived and the client is not in local browse
            // mode.
            if (current == null || FrameworkControlClient.isLocalBrowse()) return false;
            check(preflight, "shortcut menu preflight actually ran");
            check(FrameworkControlClient.keybindingEnabled(), "fresh fixture starts with enabled client preference");
            originalRules = FrameworkControl.rules();
            Path path = new UiAccessConfig(Platform.getConfigFolder()).path();
            // The file text is read before Cancel so it can be compared exactly afterwards.
            String before = Files.readString(path);
            ClientUiConfigScreen cancelled = openConfig(client);
            // The click toggles only the screen's draft; the active preference must still read
            // enabled until Save.
            click(cancelled, "keybinding");
            check(
                    FrameworkControlClient.keybindingEnabled(),
                    "toggling a draft does not change the active preference");
            click(cancelled, "cancel");
            check(
                    Files.readString(path).equals(before) && FrameworkControlClient.keybindingEnabled(),
                    "Cancel does not write or apply the draft");

            ClientUiConfigScreen disabled = openConfig(client);
            click(disabled, "keybinding");
            click(disabled, "save");
            check(
                    !FrameworkControlClient.keybindingEnabled()
                            && !new UiAccessConfig(Platform.getConfigFolder())
                                    .load()
                                    .keybindEnabled(),
                    "real client settings Save persists the disabled preference");
            // Feeds a server enable policy straight into the client receive path; the locally
            // disabled preference must survive it.
            FrameworkControlNetwork.receiveClient(new FrameworkControlPayload(
                    UiAccessPolicy.encode(new UiAccessPolicy(true))));
            check(
                    !FrameworkControlClient.keybindingEnabled(),
                    "legacy server enable policy cannot override the local preference");

            // The screen and snapshot are captured only after clearing the screen, so the shortcut
            // check has a known baseline.
            client.setScreen(null);
            blockedScreen = client.screen;
            blockedSnapshot = FrameworkControlClient.snapshot();
            FrameworkControlClient.openFromKeybinding();
            // A second press checks that repeated presses are also no-ops.
            FrameworkControlClient.openFromKeybinding();
            check(
                    client.screen == blockedScreen && FrameworkControlClient.snapshot() == blockedSnapshot,
                    "disabled shortcut leaves screen and snapshot unchanged");
            // Opens a one-second quiet window in which a delayed panel reply would show up as a
            // changed screen or snapshot.
            quietUntil = System.nanoTime() + 1_000_000_000L;
            advance(1);
            return false;
        }
        if (stage == 1) {
            if (System.nanoTime() < quietUntil) return false;
            check(
                    !FrameworkControlClient.keybindingEnabled()
                            && client.screen == blockedScreen
                            && FrameworkControlClient.snapshot() == blockedSnapshot,
                    "disabled shortcut sends no delayed panel request");
            check(FrameworkControl.rules().equals(originalRules), "client setting never changes world rules");
            // Opens the panel directly, not through the shortcut, while the shortcut is still
            // disabled.
            FrameworkControlClient.open();
            advance(2);
            return false;
        }
        if (stage == 2) {
            PanelSnapshot current = FrameworkControlClient.snapshot();
            // Keeps waiting until the panel is showing with a snapshot newer than the blocked one
            // and local browse is off.
            if (!(client.screen instanceof FrameworkControlScreen panel)
                    || current == null
                    || current == blockedSnapshot
                    || FrameworkControlClient.isLocalBrowse()) return false;
            check(
                    current.rules().equals(originalRules),
                    "direct opening remains available while the client shortcut is disabled");
            directSnapshot = current;
            panel.onClose();

            // The same toggle as in stage 0 flips the saved preference back to enabled.
            ClientUiConfigScreen enabled = openConfig(client);
            click(enabled, "keybinding");
            click(enabled, "save");
            check(
                    FrameworkControlClient.keybindingEnabled()
                            && new UiAccessConfig(Platform.getConfigFolder())
                                    .load()
                                    .keybindEnabled(),
                    "client settings Save restores the enabled preference");
            FrameworkControlNetwork.receiveClient(new FrameworkControlPayload(
                    UiAccessPolicy.encode(new UiAccessPolicy(false))));
            check(
                    FrameworkControlClient.keybindingEnabled(),
                    "legacy server disable policy cannot override the local preference");
            // A 0.6-second quiet window before the shortcut press.
            quietUntil = System.nanoTime() + 600_000_000L;
            advance(3);
            return false;
        }
        if (stage == 3) {
            if (System.nanoTime() < quietUntil) return false;
            // Stage 4 waits for this press to produce a panel.
            FrameworkControlClient.openFromKeybinding();
            advance(4);
            return false;
        }
        if (stage == 4) {
            PanelSnapshot current = FrameworkControlClient.snapshot();
            if (!(client.screen instanceof FrameworkControlScreen panel)
                    || current == null
                    || current == directSnapshot
                    || FrameworkControlClient.isLocalBrowse()) return false;
            check(
                    current.canEdit() && current.rules().equals(originalRules),
                    "enabled shortcut opens authoritative host panel with unchanged rules");
            panel.onClose();
            // onClose must leave no screen, so the test does not leave its panel open.
            check(client.screen == null, "shortcut test closes its owned panel");
            FrameworkControl.LOG.info(
                    "FRAMEWORK_CONTROL_KEYBIND_UI_PASS client_owned=true config_ui=true persisted=true legacy_policy_ignored=true disabled_noop=true direct_open=true enabled_panel=true world_rules_unchanged=true pid={}",
                    ProcessHandle.current().pid());
            done = true;
            return true;
        }
        return false;
    }

    /**
     * Casts whatever configScreen returns, so a different screen type fails here with
     * ClassCastException.
     */
    private static ClientUiConfigScreen openConfig(Minecraft client) {
        ClientUiConfigScreen screen = (ClientUiConfigScreen) FrameworkControlClient.configScreen(client.screen);
        client.setScreen(screen);
        return screen;
    }

    /**
     * Reads the named private button from the settings screen and clicks it through UiSmokeClicks;
     * a false result fails with the field name.
     */
    private static void click(ClientUiConfigScreen screen, String field) throws Exception {
        check(
                UiSmokeClicks.widget(screen, (Button) UiSmokeClicks.member(screen, field)),
                "real settings button click " + field);
    }

    /**
     * Both the production paths and the system property (which Boolean.getBoolean reads as true
     * only for the text "true", ignoring case) are required. The config file must then lie under
     * the game directory's config folder, be a regular file and equal its real path, which rejects
     * any symbolic link along the path.
     */
    private static void guard(Minecraft client) throws Exception {
        if (!ProductionClientPaths.configured()
                || !Boolean.getBoolean("tensura_framework_control.client.pack.smoke"))
            throw new IllegalStateException("Shortcut smoke requires explicit production-world opt-in");
        Path root = client.gameDirectory.toPath().toAbsolutePath().normalize();
        ProductionClientPaths.verify(root);
        Path config =
                new UiAccessConfig(Platform.getConfigFolder()).path().toAbsolutePath().normalize();
        if (!config.startsWith(root.resolve("config"))
                || !Files.isRegularFile(config)
                || !config.toRealPath().equals(config)) throw new IllegalStateException(
                        "Shortcut smoke configuration must remain inside its owned production fixture");
    }

    /**
     * Every stage change restarts the 30-second timeout.
     */
    private static void advance(int next) {
        stage = next;
        deadline = System.nanoTime() + 30_000_000_000L;
    }

    /**
     * Throws AssertionError so failures are not mistaken for ordinary exceptions.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
    }
}
