/*
 * Starts a real server on a temporary game directory that holds a data pack with one biome and one
 * chest loot table, then sends worldgen requests straight to the server-side receiver for a player
 * object built in place. Replies are captured by installing a server sender that decodes each
 * payload's JSON into a list. The test waits for the index to appear after start, checks a page
 * query, checks that a quick second query is refused, checks a detail query after a pause, and
 * checks that stopping the server clears the index.
 */
package com.garvelia.tensura_framework_control.worldgen;

import com.garvelia.tensura_framework_control.network.WorldgenNetwork;
import com.garvelia.tensura_framework_control.network.WorldgenPayload;
import com.garvelia.tensura_framework_control.network.WorldgenProtocol;
import com.mojang.authlib.GameProfile;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The world-generation index of a started server, built from a world data pack and answered over the worldgen channel. */
class WorldgenServerTest {
    /**
     * JUnit supplies a fresh temporary directory for each test, used as the game directory, so the
     * world folder and its data packs live inside it.
     */
    @TempDir Path game;

    /**
     * Parent folders are created first because each pack file sits several folders deep.
     */
    private static void write(Path file, String json) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    @Test
    void serverIndexAnswersPagesAndDetailsOnceStarted() throws Exception {
        // World data packs sit under world/datapacks; the namespace folder demo becomes the middle
        // part of ids such as biome:demo:ash_fields.
        Path pack = game.resolve("world/datapacks/demo/data/demo");
        // The zombie in the monster spawner list is what the detail reply later has to report as a
        // related entity.
        write(pack.resolve("worldgen/biome/ash_fields.json"), "{\"temperature\":1.5,\"has_precipitation\":false,\"spawners\":{\"monster\":[{\"type\":\"minecraft:zombie\",\"weight\":5,\"minCount\":1,\"maxCount\":2}]}}");
        write(pack.resolve("loot_table/chests/ash_cache.json"), "{\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:diamond\"}]}]}");
        // Server output goes to a stream that discards it.
        MinecraftServer server = Main.start(game, new PrintStream(OutputStream.nullOutputStream()));
        List<WorldgenProtocol.Response> replies = new ArrayList<>();
        // Installed before any request, so replies sent through the server sender are decoded and
        // collected in order.
        WorldgenNetwork.serverSender((player, payload) -> replies.add(WorldgenProtocol.decodeResponse(payload.json())));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Browser"), ClientInformation.createDefault());
        // The same session string goes with all three requests.
        String session = "0123456789abcdef0123456789abcdef";
        // The index may not exist yet when start returns, so this polls every 50 ms for at most
        // 200 tries (about 10 seconds); the assertion below fails if it never appears.
        for (int i = 0; i < 200 && WorldgenServerIndex.current() == null; i++) Thread.sleep(50);
        assertNotNull(WorldgenServerIndex.current());

        // Request numbers run 1, 2, 3 across the three calls.
        WorldgenNetwork.receiveServer(player, new WorldgenPayload(WorldgenProtocol.request(new WorldgenProtocol.Request(session, 1, "page", "", 0, "", "ash", ""))));
        var page = replies.getLast().page();
        // Two entries, matching the biome and the loot table written above.
        assertEquals(2, page.entries().size());
        // Passes back the revision from the page reply together with the biome's id.
        WorldgenNetwork.receiveServer(player, new WorldgenPayload(WorldgenProtocol.request(new WorldgenProtocol.Request(session, 2, "detail", page.revision(), 0, "", "", "biome:demo:ash_fields"))));
        // This request follows the page query at once, so the list still holds only the page
        // reply.
        assertTrue(replies.size() == 1, "a second query inside 250 ms is refused without a reply");
        // Waiting 300 ms puts the next identical request outside the 250 ms window.
        Thread.sleep(300);
        WorldgenNetwork.receiveServer(player, new WorldgenPayload(WorldgenProtocol.request(new WorldgenProtocol.Request(session, 3, "detail", page.revision(), 0, "", "", "biome:demo:ash_fields"))));
        assertTrue(replies.getLast().detail().entry().relatedEntityIds().contains("minecraft:zombie"));
        Main.stop(server);
        // The index is static state, so stopping the server has to clear it.
        assertNull(WorldgenServerIndex.current());
    }
}
