/*
 * Drives one of two client processes through a concurrent-edit check against a server, as a stage
 * machine advanced by tick and by network callbacks. tick connects to a loopback address, waits
 * for the initial snapshot and the server's gate tick, then sends a same-revision edit with a
 * number that depends on the role; the role "one" client later sends a reset. received, saved,
 * rejected and receive record what the server reports, and each check asserts a condition and logs
 * it when it holds. A failure or the final reset signal sets done and stops the client, with exit
 * code 0 on pass and 1 on failure.
 */
package com.garvelia.tensura_framework_control.client;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.PanelSnapshot;
import com.garvelia.tensura_framework_control.network.ProtocolJson;
import com.garvelia.tensura_framework_control.validation.ConcurrentServerSmoke;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;

public final class ConcurrentClientSmoke {
    /**
     * 0 waits on the title screen, 1 is connecting, 2 has checked the profile, 3 has sent the
     * proposal, 4 has sent the reset.
     */
    private static int stage;
    private static int menuTicks;
    private static String role;
    private static String name;
    /**
     * nanoTime at which guard succeeded; tick measures its timeout from here.
     */
    private static long started;
    /**
     * Rules revision taken from the first snapshot; the proposal must land at baseline+1 and the
     * reset at baseline+2.
     */
    private static long baseline;
    /**
     * World game time, sent in the gate signal, at which both clients send their proposals.
     */
    private static long gate;
    /**
     * The reset waits for both this world tick and a wall-clock point half a second after
     * settlement.
     */
    private static long resetAfter;
    private static long resetAfterNanos;
    /**
     * Request ids returned by edit, used to match the acknowledgements in saved and rejected.
     */
    private static long proposalRequest;
    private static long resetRequest;
    /**
     * Set only after guard accepts the role, loader and run directory; the callbacks ignore
     * everything until then.
     */
    private static boolean guarded;
    private static boolean initialSeen;
    private static boolean gateSeen;
    private static boolean settled;
    /**
     * Outcome of this client's proposal; exactly one of success and conflict must be set before
     * settlement.
     */
    private static boolean success;
    private static boolean conflict;
    private static boolean resetSaved;
    private static boolean done;

    private ConcurrentClientSmoke() {
    }

    public static void tick() {
        if (done) return;
        Minecraft client = Minecraft.getInstance();
        try {
            // guard runs on the first tick, and any exception it throws ends in fail.
            if (!guarded) guard(client);
            // 360_000_000_000 ns is six minutes after guard succeeded.
            if (System.nanoTime() - started > 360_000_000_000L) {
                throw new IllegalStateException("Concurrent client timeout at stage " + stage);
            }
            if (stage > 0 && client.screen instanceof DisconnectedScreen) {
                throw new IllegalStateException("Concurrent connection disconnected at stage " + stage);
            }
            // Replacing the onboarding screen lets the title-screen countdown below start.
            if (client.screen instanceof AccessibilityOnboardingScreen) {
                client.setScreen(new TitleScreen());
            }
            if (stage == 0 && client.screen instanceof TitleScreen && ++menuTicks >= 20) {
                String address = System.getProperty("tensura_framework_control.link.address");
                if (address == null || !address.matches("127\\.0\\.0\\.1:[0-9]{1,5}")) {
                    throw new IllegalArgumentException("Concurrent smoke requires an explicit loopback address");
                }
                ConnectScreen.startConnecting(new TitleScreen(), client, ServerAddress.parseString(address),
                        new ServerData("Concurrent validation " + role, address, ServerData.Type.OTHER), false, null);
                stage = 1;
            }
            // Advances only after received has seen the initial snapshot and a player and level
            // exist.
            if (stage == 1 && initialSeen && client.player != null && client.level != null) {
                check(client.player.getGameProfile().getName().equals(name), "independent expected profile connected");
                stage = 2;
            }
            // Both clients wait for the same world tick, so both proposals carry the same baseline
            // revision; role one proposes 200 and role two 300.
            if (stage == 2 && gateSeen && client.level.getGameTime() >= gate) {
                check(FrameworkControlClient.snapshot().canEdit(), "server synchronized actual level-2 edit permission");
                stage = 3;
                proposalRequest = FrameworkControlNetwork.edit(baseline, "mob:minecraft:zombie", "ep_bonus",
                        role.equals("one") ? 200D : 300D);
                check(proposalRequest > 0L, "same-revision proposal sent through ordinary loader payload API");
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_CONCURRENT_PROPOSAL role={} uuid={} revision={} world_tick={} request={}",
                        role, client.player.getUUID(), baseline, client.level.getGameTime(), proposalRequest);
            }
            // Only role one resets, by sending null for the same key at baseline+1, and only after
            // settlement and both delays have passed.
            if (stage == 3 && settled && role.equals("one") && client.level.getGameTime() >= resetAfter
                    && System.nanoTime() >= resetAfterNanos) {
                resetRequest = FrameworkControlNetwork.edit(baseline + 1, "mob:minecraft:zombie", "ep_bonus", null);
                check(resetRequest > 0L, "coordinator reset sent through ordinary loader payload API");
                stage = 4;
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * Takes the baseline from the first snapshot after guard, which must have no edit permission
     * and no rule entries; later snapshots are ignored here.
     */
    public static void received() {
        if (!guarded || done) return;
        try {
            PanelSnapshot snapshot = FrameworkControlClient.snapshot();
            if (!initialSeen) {
                check(!snapshot.canEdit() && snapshot.rules().entries().isEmpty(),
                        "initial shared revision received before operator barrier");
                baseline = snapshot.rules().revision();
                initialSeen = true;
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * Matches acknowledgements to the two sent requests. The proposal must land at baseline+1
     * before any outcome is recorded, and the reset, from role one only, at baseline+2; any other
     * request id fails.
     */
    public static void saved(long request, long revision) {
        if (!guarded || done) return;
        try {
            if (request == proposalRequest) {
                check(revision == baseline + 1L && !success && !conflict,
                        "proposal received its matching successful acknowledgement");
                success = true;
            } else if (request == resetRequest) {
                check(role.equals("one") && revision == baseline + 2L,
                        "coordinator reset received its matching acknowledgement");
                resetSaved = true;
            } else {
                throw new IllegalStateException("Unexpected concurrent save receipt");
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * The losing proposal must be refused with the revision error key, and only before any outcome
     * is recorded.
     */
    public static void rejected(long request, String reason) {
        if (!guarded || done) return;
        try {
            check(request == proposalRequest && reason.equals("tensura_framework_control.error.revision")
                            && !success && !conflict,
                    "other proposal received its matching revision conflict");
            conflict = true;
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    public static void receive(String document) {
        if (!guarded || done) return;
        try {
            // The concurrent field selects one of three signals, gate, settled and reset; each is
            // checked against its own set of allowed fields.
            JsonObject signal = ProtocolJson.object(document, 1024);
            ProtocolJson.version(signal);
            String action = ProtocolJson.text(signal, "concurrent", 16);
            if (action.equals("gate")) {
                ProtocolJson.fields(signal, Set.of("protocol", "concurrent", "revision", "gate"));
                // The gate must name the same revision as this client's baseline, which proves
                // both clients start from one shared revision.
                check(initialSeen && !gateSeen && ProtocolJson.integer(signal, "revision") == baseline,
                        "both participants share the original revision barrier");
                gate = ProtocolJson.integer(signal, "gate");
                check(gate >= 0L, "future shared world tick accepted");
                gateSeen = true;
            } else if (action.equals("settled")) {
                ProtocolJson.fields(signal, Set.of("protocol", "concurrent", "revision", "value",
                        "winner", "digest", "reset_after"));
                // The XOR holds only when exactly one of saved or rejected has arrived.
                check(success ^ conflict && !settled, "exactly one local proposal outcome confirmed");
                String winner = ProtocolJson.text(signal, "winner", 32);
                double value = ProtocolJson.finite(signal, "value");
                // Winner FrameworkOne with value 200 is consistent only if role one has success
                // and role two has conflict, and the same holds for FrameworkTwo with 300.
                check((winner.equals("FrameworkOne") && value == 200D
                        || winner.equals("FrameworkTwo") && value == 300D)
                        && winner.equals(name) == success, "both clients agree which proposal won");
                verifySnapshot(ProtocolJson.integer(signal, "revision"),
                        ProtocolJson.text(signal, "digest", 64), value);
                resetAfter = ProtocolJson.integer(signal, "reset_after");
                // Adds a 500 ms wall-clock delay on top of the world-tick reset time.
                resetAfterNanos = System.nanoTime() + 500_000_000L;
                settled = true;
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_CONCURRENT_CLIENT_SETTLED role={} revision={} value={} digest={} outcome={}",
                        role, baseline + 1L, value,
                        ConcurrentServerSmoke.digest(FrameworkControlClient.snapshot().rules()),
                        success ? "saved" : "revision_rejected");
            } else if (action.equals("reset")) {
                ProtocolJson.fields(signal, Set.of("protocol", "concurrent", "revision", "digest"));
                // The reset verdict requires settlement and, for role one, its own reset
                // acknowledgement.
                check(settled && (!role.equals("one") || resetSaved),
                        "settled snapshot observed before final reset verdict");
                verifySnapshot(ProtocolJson.integer(signal, "revision"),
                        ProtocolJson.text(signal, "digest", 64), null);
                done = true;
                FrameworkControl.LOG.info(
                        "FRAMEWORK_CONTROL_CONCURRENT_CLIENT_PASS role={} uuid={} revision={} digest={} outcome={} pid={}",
                        role, Minecraft.getInstance().player.getUUID(), baseline + 2L,
                        ConcurrentServerSmoke.digest(FrameworkControlClient.snapshot().rules()),
                        success ? "saved" : "revision_rejected", ProcessHandle.current().pid());
                stop(true);
            } else {
                throw new IllegalArgumentException("Unknown concurrent barrier");
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    /**
     * A null value means the final reset check: revision baseline+2 and no entries. Otherwise the
     * revision is baseline+1 with a single zombie ep_bonus override equal to value. In both cases
     * the server digest must equal ConcurrentServerSmoke.digest of the client's rules.
     */
    private static void verifySnapshot(long revision, String digest, Double value) throws Exception {
        PanelSnapshot snapshot = FrameworkControlClient.snapshot();
        check(snapshot != null && snapshot.canEdit() && snapshot.rules().revision() == revision
                && revision == baseline + (value == null ? 2 : 1)
                && digest.equals(ConcurrentServerSmoke.digest(snapshot.rules())),
                "client authoritative snapshot matches server file digest and revision");
        if (value == null) {
            check(snapshot.rules().entries().isEmpty(), "client final snapshot has no overrides");
        } else {
            check(snapshot.rules().entries().size() == 1
                            && value.equals(snapshot.rules().get("mob:minecraft:zombie", "ep_bonus")),
                    "client sees only the single winning EP proposal");
        }
    }

    /**
     * Throws unless both system properties name a known role and loader, the game directory equals
     * the expected per-role run directory after resolving links, and no player is connected yet.
     * On any throw guarded stays false, so the callbacks stay inert.
     */
    private static void guard(Minecraft client) throws Exception {
        role = System.getProperty("tensura_framework_control.concurrent.role");
        String loader = System.getProperty("tensura_framework_control.concurrent.loader");
        if (!Set.of("one", "two").contains(role) || !Set.of("fabric", "neoforge").contains(loader)) {
            throw new IllegalStateException("Explicit concurrent role and loader are required");
        }
        Path expected = Path.of("D:/github/tensura-framework-control", loader, "run", "concurrent-" + role)
                .toAbsolutePath().normalize();
        Path actual = client.gameDirectory.toPath().toAbsolutePath().normalize();
        if (!actual.equals(expected) || !actual.toRealPath().equals(expected) || client.player != null) {
            throw new IllegalStateException("Concurrent smoke allows only its independent owned run directory");
        }
        name = role.equals("one") ? "FrameworkOne" : "FrameworkTwo";
        guarded = true;
        started = System.nanoTime();
        FrameworkControl.LOG.info(
                "FRAMEWORK_CONTROL_CONCURRENT_CLIENT_STARTED role={} loader={} copy={} pid={}",
                role, loader, actual, ProcessHandle.current().pid());
    }

    /**
     * The AssertionError is caught by each caller's Throwable handler and passed to fail.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_CLIENT_CHECK_PASS role={} {}", role, description);
    }

    private static void fail(Throwable failure) {
        // Once done is set, only the first failure is logged and acted on.
        if (done) return;
        done = true;
        FrameworkControl.LOG.error("FRAMEWORK_CONTROL_CONCURRENT_CLIENT_FAILED role={} stage={}", role, stage, failure);
        // Before guard succeeds, a failure only logs and sets done, and the client keeps running.
        if (guarded) stop(false);
    }

    /**
     * Disconnects and asks the client to stop, then a daemon thread waits two seconds and calls
     * System.exit with 0 for pass or 1 for failure.
     */
    private static void stop(boolean passed) {
        Minecraft client = Minecraft.getInstance();
        client.disconnect();
        client.stop();
        Thread.ofPlatform().daemon().name("framework-control-concurrent-client-exit").start(() -> {
            try {
                Thread.sleep(2_000L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
            System.exit(passed ? 0 : 1);
        });
    }
}
