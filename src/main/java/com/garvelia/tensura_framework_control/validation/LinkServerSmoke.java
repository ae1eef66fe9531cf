/*
 * Runs a staged server-side check of the rules network link against one real connected client.
 * start refuses anything but an empty, loopback-only, dedicated disposable world and records the
 * baseline revision. joined adopts the first player, removes its OP status, runs the native combat
 * and race fixtures, then sends a ready message. Each rejection and accepted edit for that player
 * reaches rejected or edited, which compare live rules, persisted rules and revision with what the
 * current stage expects before advancing the shared stage counter. tick handles the timeout, the
 * respawn stage and the delayed OP promotion, and returns true once the run has ended.
 */
package com.garvelia.tensura_framework_control.validation;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.ProtocolJson;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;
import com.garvelia.tensura_framework_control.rule.RuleStore;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.GameRules;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.server.MinecraftServer;

public final class LinkServerSmoke {
    /**
     * Non-null only after start; joined and tick do nothing until then.
     */
    private static RuleStore store;
    private static UUID playerId;
    /**
     * Stage flow: 0 waits for the non-OP permission rejection, 1 for the first admin edit, 2 for
     * the stale-revision rejection, 3 to 10 for accepted edits except 6, which tick handles after
     * respawn, and 11 for the final delay.
     */
    private static int stage;
    /**
     * Tick countdown: reaching zero promotes the player at stage 1 or ends the run at stage 11.
     */
    private static int waitTicks;
    private static long started;
    /**
     * Each accepted edit must raise the revision by exactly one, so stages compare against
     * initialRevision plus the number of accepted edits so far.
     */
    private static long initialRevision;
    private static boolean done;
    private static boolean passed;

    private LinkServerSmoke() {}

    public static void start(MinecraftServer server, RuleStore rules) {
        // Takes the world folder's own name from the normalized absolute root path, so the prefix
        // test below sees only that last path element.
        String worldName = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
            .getFileName().toString();
        // Any existing rule, a non-dedicated server or a non-loopback bind aborts before any state
        // is set.
        if (!worldName.startsWith("framework-control-") || !server.isDedicatedServer()
            || !server.getLocalIp().equals("127.0.0.1")
            || !FrameworkControl.rules().entries().isEmpty()
            || !FrameworkControl.rules().raceSkills().isEmpty()
            || !FrameworkControl.rules().mobSkills().isEmpty()) {
            throw new IllegalStateException(
                "Link smoke requires an empty, loopback-only disposable development world");
        }
        store = rules;
        playerId = null;
        stage = 0;
        waitTicks = 0;
        passed = done = false;
        server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        // Start time for the 420-second timeout checked in tick.
        started = System.nanoTime();
        // Provisional baseline; joined resets it after the fixtures have run.
        initialRevision = FrameworkControl.rules().revision();
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_SERVER_READY port={} revision={}",
            server.getPort(), initialRevision);
    }

    public static void joined(ServerPlayer player) {
        // Only the first player after start is adopted; later joins are ignored.
        if (store == null || playerId != null) return;
        playerId = player.getUUID();
        // Removing OP makes the client's first payload come from a non-OP, which stage 0 expects
        // to be rejected for permission.
        player.server.getPlayerList().deop(player.getGameProfile());
        try {
            NativeCombatSmoke.run(player);
            RaceSkillSmoke.preparePlayer(player);
            // The fixtures must leave every rule map empty and the in-memory rules equal to the
            // persisted copy before networking tests begin.
            check(FrameworkControl.rules().entries().isEmpty()
                    && FrameworkControl.rules().raceSkills().isEmpty()
                    && FrameworkControl.rules().mobSkills().isEmpty()
                    && store.read().equals(FrameworkControl.rules()),
                "native combat fixtures restore world rules before networking tests");
            // Re-baselined because the fixtures may have advanced the revision.
            initialRevision = FrameworkControl.rules().revision();
            JsonObject ready = new JsonObject();
            ready.addProperty("protocol", ProtocolJson.VERSION);
            ready.addProperty("link", "ready");
            ready.addProperty("revision", initialRevision);
            FrameworkControlNetwork.validationMessage(player, ready.toString());
            FrameworkControl.LOG.info(
                "FRAMEWORK_CONTROL_LINK_FIXTURES_READY revision={}", initialRevision);
        } catch (Throwable failure) {
            // Any failure, including an AssertionError from check, ends the run as failed rather
            // than propagating.
            fail(failure);
        }
    }

    public static void rejected(ServerPlayer player, String reason) {
        // Ignores other players and anything arriving after the run has ended.
        if (!player.getUUID().equals(playerId) || done) return;
        try {
            // A busy reply is accepted at any stage without advancing, provided disk still matches
            // memory.
            if ("tensura_framework_control.error.busy".equals(reason)) {
                check(store.read().equals(FrameworkControl.rules()),
                    "busy reply leaves persisted rules intact");
                return;
            }
            // Stage 0: the still non-OP client's forged payload must change nothing.
            if (stage == 0
                && "tensura_framework_control.error.permission".equals(reason)) {
                check(!player.hasPermissions(2)
                        && FrameworkControl.rules().revision() == initialRevision
                        && FrameworkControl.rules().entries().isEmpty()
                        && FrameworkControl.rules().mobSkills().isEmpty()
                        && store.read().equals(FrameworkControl.rules()),
                    "real non-OP forged monster skill-list payload rejected without disk or revision change");
                stage = 1;
                // The player is promoted to OP 20 ticks later by tick, which then sends a fresh
                // snapshot.
                waitTicks = 20;
            } else if (stage == 2 && "tensura_framework_control.error.revision".equals(reason)) {
                check(FrameworkControl.rules().revision() == initialRevision + 1
                        && store.read().equals(FrameworkControl.rules())
                        && FrameworkControl.rules().get(
                            "mob:minecraft:zombie", "ep_bonus") == 200,
                    "real stale edit rejected without disk or revision change");
                stage = 3;
            } else {
                throw new IllegalStateException("Unexpected rejection at stage " + stage
                    + ": " + reason);
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    public static void edited(ServerPlayer player) {
        if (!player.getUUID().equals(playerId) || done) return;
        try {
            // Every acknowledgement must come from an OP, and the edit must already be on disk.
            check(player.hasPermissions(2) && store.read().equals(FrameworkControl.rules()),
                "real administrator save persisted before acknowledgement");
            // Revision trace: stage 1 expects +1; stage 2 is a rejection with no bump, so stage 3
            // expects +2, stage 4 +3, and so on up to +8 at stage 10.
            if (stage == 1) {
                check(FrameworkControl.rules().revision() == initialRevision + 1
                        && FrameworkControl.rules().get("mob:minecraft:zombie", "ep_bonus") == 200,
                    "real panel edit applied 200 EP");
                stage = 2;
            } else if (stage == 3) {
                check(FrameworkControl.rules().revision() == initialRevision + 2
                        && FrameworkControl.rules().entries().isEmpty(),
                    "real panel reset restores empty rules");
                stage = 4;
            } else if (stage == 4) {
                check(FrameworkControl.rules().revision() == initialRevision + 3
                        && FrameworkControl.rules().raceSkillPolicy("race:tensura:human")
                            .intrinsicAdd().equals(List.of("tensura:great_sage")),
                    "real Human intrinsic Include persisted");
                // Checks the player's skills before the respawn that the next stage starts.
                RaceSkillSmoke.verifyPlayerBeforeRespawn(player);
                stage = 5;
            } else if (stage == 5) {
                check(FrameworkControl.rules().revision() == initialRevision + 4
                        && FrameworkControl.rules().raceSkillPolicy("race:tensura:human")
                            .learnableAdd().equals(List.of("tensura:magic_sense")),
                    "real Human learnable Include persisted");
                // Stage 6 has no edit of its own; tick verifies the respawn and then moves to
                // stage 7.
                RaceSkillSmoke.beginPlayerRespawn(player);
                stage = 6;
            } else if (stage == 7) {
                check(FrameworkControl.rules().revision() == initialRevision + 5
                        && FrameworkControl.rules().entries().isEmpty()
                        && FrameworkControl.rules().raceSkills().isEmpty()
                        && FrameworkControl.rules().mobSkills().isEmpty(),
                    "real race reset restores all empty rule maps");
                stage = 8;
            } else if (stage == 8) {
                RaceSkillPolicy policy = FrameworkControl.rules()
                    .mobSkillPolicy("mob:minecraft:zombie");
                check(FrameworkControl.rules().revision() == initialRevision + 6
                        && policy.intrinsicAdd().equals(List.of("tensura:great_sage"))
                        && policy.learnableAdd().isEmpty()
                        && FrameworkControl.rules().raceSkills().isEmpty(),
                    "real zombie intrinsic Include persisted through monster action");
                stage = 9;
            } else if (stage == 9) {
                RaceSkillPolicy policy = FrameworkControl.rules()
                    .mobSkillPolicy("mob:minecraft:zombie");
                check(FrameworkControl.rules().revision() == initialRevision + 7
                        && policy.intrinsicAdd().equals(List.of("tensura:great_sage"))
                        && policy.learnableAdd().equals(List.of("tensura:magic_sense"))
                        && FrameworkControl.rules().entries().isEmpty(),
                    "real zombie learnable Include persisted with globally shared numeric parameters");
                stage = 10;
            } else if (stage == 10) {
                check(FrameworkControl.rules().revision() == initialRevision + 8
                        && FrameworkControl.rules().entries().isEmpty()
                        && FrameworkControl.rules().raceSkills().isEmpty()
                        && FrameworkControl.rules().mobSkills().isEmpty(),
                    "real monster reset restores all three empty rule maps");
                // Success is recorded here, and tick ends the run 30 ticks later at stage 11.
                passed = true;
                stage = 11;
                waitTicks = 30;
                FrameworkControl.LOG.info(
                    "FRAMEWORK_CONTROL_LINK_SERVER_PASS pid={}", ProcessHandle.current().pid());
            } else {
                throw new IllegalStateException("Unexpected edit at stage " + stage);
            }
        } catch (Throwable failure) {
            fail(failure);
        }
    }

    public static boolean tick(MinecraftServer server) {
        // Returns false while no run has been started.
        if (store == null) return false;
        // 420_000_000_000 ns is 420 seconds from start.
        if (!done && System.nanoTime() - started > 420_000_000_000L) {
            fail(new IllegalStateException("Link smoke timed out at stage " + stage));
        }
        // After the run ends, every tick aborts the player fixture and reports true.
        if (done) {
            RaceSkillSmoke.abortPlayerFixture(server);
            return true;
        }
        // Stage 7 is set before the race_ready message and snapshot go out, so the next accepted
        // edit is checked against the race reset.
        if (stage == 6) {
            try {
                RaceSkillSmoke.verifyPlayerRespawn(server);
                ServerPlayer player = server.getPlayerList().getPlayer(playerId);
                JsonObject ready = new JsonObject();
                ready.addProperty("protocol", ProtocolJson.VERSION);
                ready.addProperty("link", "race_ready");
                ready.addProperty("revision", FrameworkControl.rules().revision());
                stage = 7;
                FrameworkControlNetwork.validationMessage(player, ready.toString());
                FrameworkControlNetwork.snapshot(player, false);
            } catch (Throwable failure) {
                fail(failure);
            }
        }
        // Returns false unless a countdown hits zero on this tick; e.g. waitTicks set to 20
        // reaches zero on the 20th following tick, and 0 means no countdown is running.
        if (waitTicks <= 0 || --waitTicks != 0) return false;
        if (stage == 11) {
            done = true;
            return true;
        }
        // Otherwise this is the stage 1 promotion.
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            fail(new IllegalStateException("Test client disconnected"));
            return true;
        }
        // Level 2 matches the hasPermissions(2) checks in rejected and edited.
        server.getPlayerList().getOps().add(
            new ServerOpListEntry(player.getGameProfile(), 2, false));
        // Pushes the new level to the client, then sends a fresh snapshot.
        server.getPlayerList().sendPlayerPermissionLevel(player);
        FrameworkControlNetwork.snapshot(player, false);
        FrameworkControl.LOG.info(
            "FRAMEWORK_CONTROL_LINK_CHECK_PASS test client promoted to permission level 2");
        return false;
    }

    public static boolean passed() {
        return passed;
    }

    /**
     * Throws on failure, so callers' catch blocks route it to fail; success is logged with the
     * description.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_LINK_CHECK_PASS {}", description);
    }

    /**
     * Marks the run ended and failed; the next tick then returns true.
     */
    private static void fail(Throwable failure) {
        done = true;
        passed = false;
        FrameworkControl.LOG.error("FRAMEWORK_CONTROL_LINK_SERVER_FAILED", failure);
    }
}
