/*
 * Runs a server-side check that two named clients proposing edits against the same rule revision
 * end with exactly one commit and one revision conflict, followed by a reset and a clean exit. All
 * state is static and shared by hook methods. start arms the run and records the baseline
 * revision, and joined registers both profiles. tick opens a gate once both have joined; edited
 * and rejected record the stage 1 outcomes, and settle broadcasts them. A later edit from ONE
 * confirms the reset, and tick passes once both clients leave. A failed check goes to fail, which
 * ends the run.
 */
package com.garvelia.tensura_framework_control.validation;

import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.network.FrameworkControlNetwork;
import com.garvelia.tensura_framework_control.network.ProtocolJson;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.level.GameRules;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.server.MinecraftServer;

/** Server-side proof that two real clients can race with one same-revision CAS edit. */
public final class ConcurrentServerSmoke {
    /**
     * The only profile names joined accepts; ONE is also the only client allowed to make the reset
     * edit.
     */
    private static final String ONE = "FrameworkOne", TWO = "FrameworkTwo";
    /**
     * CLIENTS maps profile name to UUID for the two participants. A non-null store marks the run
     * as armed, and every hook returns early while it is null.
     */
    private static final Map<String, UUID> CLIENTS = new HashMap<>(); private static RuleStore store;
    /**
     * stage runs 0 (waiting for joins), 1 (gate open), 2 (settled, awaiting reset), 3 (reset
     * confirmed, awaiting disconnects). readyAt and finishAt are server tick counts, gate and
     * resetAfter are overworld game times, and started is a nanoTime origin.
     */
    private static long started, baseline, gate, resetAfter; private static int stage, readyAt, finishAt;
    /**
     * done stops all hook processing; passed becomes true only after the full sequence succeeds.
     */
    private static String winner, rejected; private static boolean done, passed;

    private ConcurrentServerSmoke() {}
    public static void start(MinecraftServer server, RuleStore rules) {
        String world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize().getFileName().toString();
        if (!world.equals("framework-control-concurrency") || !server.isDedicatedServer() || !server.getLocalIp().equals("127.0.0.1")
                || !FrameworkControl.rules().entries().isEmpty() || !server.getPlayerList().getPlayers().isEmpty())
            throw new IllegalStateException("Concurrent smoke requires an empty, loopback-only owned concurrency world");
        // Every field is reset, so a repeated start begins from stage 0 with the current revision
        // as baseline.
        store = rules; CLIENTS.clear(); baseline = FrameworkControl.rules().revision(); started = System.nanoTime();
        readyAt = finishAt = stage = 0; winner = rejected = null; done = passed = false;
        server.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, server);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_SERVER_READY port={} revision={} pid={}", server.getPort(), baseline, ProcessHandle.current().pid());
    }
    public static void joined(ServerPlayer player) {
        if (store == null || done) return;
        try {
            String name = player.getGameProfile().getName();
            // Rejects unknown names, a second join under the same name, and a UUID already
            // registered under the other name.
            check((name.equals(ONE) || name.equals(TWO)) && !CLIENTS.containsKey(name) && !CLIENTS.containsValue(player.getUUID()), "known, unique concurrent client profile joined: " + name);
            // Clients are deopped on join and receive level 2 only at the barrier in tick, so
            // neither can edit before the gate.
            player.server.getPlayerList().deop(player.getGameProfile()); CLIENTS.put(name, player.getUUID());
            // The barrier falls 20 server ticks after the second join: a join at tick 500 sets
            // readyAt to 520.
            if (CLIENTS.size() == 2) readyAt = player.server.getTickCount() + 20;
        } catch (Throwable failure) { fail(failure); }
    }
    public static void edited(ServerPlayer player) {
        if (store == null || done) return;
        try {
            String name = player.getGameProfile().getName(); check(known(player) && player.hasPermissions(2), "concurrent mutation used actual permission level 2");
            // The saved file must already equal the active rules when the success hook runs.
            check(store.read().equals(FrameworkControl.rules()), "concurrent mutation persisted before acknowledgement");
            if (stage == 1) {
                // At stage 1 the revision must be exactly baseline+1 with one entry. The zombie
                // ep_bonus value must be 200 for ONE or 300 for TWO, which ties the committed
                // value to the client reported as the editor. winner must still be null, so a
                // second success fails.
                check(winner == null && FrameworkControl.rules().revision() == baseline + 1L && FrameworkControl.rules().entries().size() == 1
                        && Double.valueOf(name.equals(ONE) ? 200.0 : 300.0).equals(FrameworkControl.rules().get("mob:minecraft:zombie", "ep_bonus")), "exactly one same-revision proposal committed: " + name);
                winner = name; settle(player.server);
            } else if (stage == 2) {
                // The reset must come from ONE, no earlier than resetAfter in game time, and must
                // leave revision baseline+2 with no entries.
                check(name.equals(ONE) && player.level().getGameTime() >= resetAfter && FrameworkControl.rules().revision() == baseline + 2L && FrameworkControl.rules().entries().isEmpty(),
                        "coordinator reset restored native rules through normal edit API");
                JsonObject reset = signal("reset"); reset.addProperty("revision", baseline + 2L); reset.addProperty("digest", digest(FrameworkControl.rules()));
                // Clients then have 200 server ticks to disconnect before tick reports a failure.
                sendAll(player.server, reset); stage = 3; finishAt = player.server.getTickCount() + 200;
            } else throw new IllegalStateException("Unexpected concurrent successful edit at stage " + stage);
        } catch (Throwable failure) { fail(failure); }
    }
    public static void rejected(ServerPlayer player, String reason) {
        if (store == null || done) return;
        try {
            String name = player.getGameProfile().getName();
            // The rejection must arrive at stage 1 from a registered level 2 client, be the first
            // one, and carry the revision error key.
            check(stage == 1 && known(player) && player.hasPermissions(2) && rejected == null && "tensura_framework_control.error.revision".equals(reason),
                    "other same-revision proposal rejected by revision: " + name);
            check(FrameworkControl.rules().revision() == baseline + 1L && store.read().equals(FrameworkControl.rules()), "rejection changed neither active revision nor saved file");
            rejected = name; settle(player.server);
        } catch (Throwable failure) { fail(failure); }
    }
    /**
     * Both edited and rejected call this; it returns until both names are set, so whichever
     * outcome arrives second sends the broadcast and moves to stage 2.
     */
    private static void settle(MinecraftServer server) throws Exception {
        if (winner == null || rejected == null) return;
        check(!winner.equals(rejected), "two different clients obtained one success and one conflict");
        // The reset window opens 80 game ticks later: at game time 1000, resetAfter is 1080.
        double value = FrameworkControl.rules().get("mob:minecraft:zombie", "ep_bonus"); resetAfter = server.overworld().getGameTime() + 80L;
        JsonObject settled = signal("settled"); settled.addProperty("revision", baseline + 1L); settled.addProperty("value", value);
        settled.addProperty("winner", winner); settled.addProperty("digest", digest(FrameworkControl.rules())); settled.addProperty("reset_after", resetAfter);
        sendAll(server, settled); stage = 2;
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_SETTLED winner={} rejected={} revision={} value={} digest={}", winner, rejected, baseline + 1L, value, digest(FrameworkControl.rules()));
    }
    public static boolean tick(MinecraftServer server) {
        if (store == null) return false;
        try {
            // 360_000_000_000 ns is 360 seconds from start; the test is skipped once done is set.
            if (!done && System.nanoTime() - started > 360_000_000_000L) throw new IllegalStateException("Concurrent server timeout at stage " + stage);
            if (done) return true;
            // readyAt is non-zero only after both clients joined, so this block runs once, at the
            // barrier.
            if (stage == 0 && readyAt > 0 && server.getTickCount() >= readyAt) {
                for (UUID id : CLIENTS.values()) {
                    ServerPlayer player = server.getPlayerList().getPlayer(id); check(player != null, "both clients remain connected at barrier");
                    server.getPlayerList().getOps().add(new ServerOpListEntry(player.getGameProfile(), 2, false));
                    server.getPlayerList().sendPlayerPermissionLevel(player); FrameworkControlNetwork.snapshot(player, false);
                }
                // The gate is 40 game ticks ahead in overworld time: game time 1000 gives gate
                // 1040.
                gate = server.overworld().getGameTime() + 40L; JsonObject message = signal("gate");
                message.addProperty("revision", baseline); message.addProperty("gate", gate); sendAll(server, message); stage = 1;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_GATE revision={} world_tick={} clients={}", baseline, gate, CLIENTS.size());
            }
            // Passing requires stage 3, an empty player list, and a saved file that still matches
            // the empty active rules.
            if (stage == 3 && server.getPlayerList().getPlayers().isEmpty()) {
                check(store.read().equals(FrameworkControl.rules()) && FrameworkControl.rules().entries().isEmpty(), "both real clients exited and reset file remains authoritative");
                done = passed = true;
                FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_SERVER_PASS revision={} winner={} rejected={} pid={}", baseline + 2L, winner, rejected, ProcessHandle.current().pid());
                return true;
            }
            if (stage == 3 && server.getTickCount() > finishAt) throw new IllegalStateException("Concurrent clients did not finish after reset");
        } catch (Throwable failure) { fail(failure); }
        // true means the run ended, not that it passed, since fail also sets done; callers use
        // passed() to tell the two apart.
        return done;
    }
    /**
     * An unregistered name gives a null map value, so the comparison is false.
     */
    private static boolean known(ServerPlayer player) { return player.getUUID().equals(CLIENTS.get(player.getGameProfile().getName())); }
    private static JsonObject signal(String action) { JsonObject signal = new JsonObject(); signal.addProperty("protocol", ProtocolJson.VERSION); signal.addProperty("concurrent", action); return signal; }
    /**
     * A missing participant throws, and the calling hook's catch turns that into fail.
     */
    private static void sendAll(MinecraftServer server, JsonObject message) {
        for (UUID id : CLIENTS.values()) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            if (player == null) throw new IllegalStateException("Concurrent participant disconnected before verdict");
            FrameworkControlNetwork.validationMessage(player, message.toString());
        }
    }
    /**
     * Hex-encoded SHA-256 of RuleStore.JSON's UTF-8 serialisation of the rules, 64 characters
     * long.
     */
    public static String digest(Rules rules) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(RuleStore.JSON.toJson(rules).getBytes(StandardCharsets.UTF_8)));
    }
    public static boolean passed() { return passed; }
    /**
     * Each passing check is logged with its description, so the log records every step passed.
     */
    private static void check(boolean condition, String description) {
        if (!condition) throw new AssertionError(description);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CONCURRENT_SERVER_CHECK_PASS {}", description);
    }
    /**
     * Setting done makes every hook return early afterwards and tick return true with passed
     * false.
     */
    private static void fail(Throwable failure) { done = true; passed = false; FrameworkControl.LOG.error("FRAMEWORK_CONTROL_CONCURRENT_SERVER_FAILED", failure); }
}
