/*
 * Builds a small in-memory pack and scans it into a WorldgenIndex. The pack holds JSON worldgen
 * files, a lower-priority duplicate of one of them, and a gzip NBT structure template. The index
 * is queried through the server side of the worldgen network as a client would, checking pages,
 * entry details, references and relations. The second test covers unreadable files, stale, unknown
 * and malformed requests, a resource limit and cancellation. answer installs the index and a reply
 * sink on WorldgenNetwork's static hooks and sends each request from a newly made player.
 */
package com.garvelia.tensura_framework_control.worldgen;

import com.garvelia.tensura_framework_control.GameFixture;
import com.garvelia.tensura_framework_control.network.WorldgenNetwork;
import com.garvelia.tensura_framework_control.network.WorldgenPayload;
import com.garvelia.tensura_framework_control.network.WorldgenProtocol;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class WorldgenScannerDirectoryTest {
    /**
     * A fixed 32-character session used by every request; a request carrying any other session
     * string gets no reply.
     */
    private static final String SESSION = "0123456789abcdef0123456789abcdef";
    /**
     * The index most recently handed to WorldgenNetwork; it is static so answer reinstalls the
     * index only when it changes.
     */
    private static WorldgenIndex served;

    @Test
    void pageAndDetailAreAnsweredFromAScannedPack() throws IOException {
        // The cancel check always answers false, so the scan runs to the end.
        WorldgenIndex index = WorldgenScanner.scan(pack(), "server_resources", () -> false);
        assertFalse(index.partial(), index.diagnostics().toString());
        // Eight resources are supplied and seven are read; two of them share the path meadow.json.
        assertEquals(7, index.resourcesRead());
        JsonObject page = json(answer(index, page("structure", 0, "")));
        // Filtering on kind "structure" with no query gives one result, and nextCursor comes back
        // as -1.
        assertEquals("page|1|-1", page.get("type").getAsString() + "|" + page.get("total") + "|" + page.get("nextCursor"));
        JsonObject row = page.getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("demo:tower", row.get("id").getAsString());
        // The zombie comes from the template's entity list and the skeleton from its spawner
        // block, in that order.
        assertEquals("[\"minecraft:zombie\",\"minecraft:skeleton\"]", row.get("relatedEntityIds").toString());
        // Querying "demo" with no kind filter matches all seven entries.
        assertEquals(7, json(answer(index, page("", 0, "demo"))).get("total").getAsInt());

        JsonObject structure = detail(index, "structure:demo:tower");
        // Numbers come back as strings, the biomes list as a single id, and spacing and separation
        // are taken from the structure set that lists demo:tower.
        assertEquals("{\"type\":\"minecraft:jigsaw\",\"start_pool\":\"demo:tower/start\",\"size\":\"3\",\"biomes\":\"demo:meadow\",\"step\":\"surface_structures\",\"spacing\":\"24\",\"separation\":\"8\"}",
                structure.get("details").toString());
        assertEquals("[\"pool:demo:tower/start\",\"biome:demo:meadow\",\"structure_set:demo:towers\",\"template_entity:minecraft:zombie\",\"spawner_entity:minecraft:skeleton\","
                + "\"loot_table:demo:chests/tower\",\"template:demo:tower/base\"]", structure.get("references").toString());
        JsonObject template = detail(index, "template:demo:tower/base");
        assertEquals("[\"demo:tower\"]", template.get("relatedStructures").toString());
        // The spawner block in the template palette is reported as a declared block.
        assertTrue(template.get("references").toString().contains("declared_block:minecraft:spawner"));
        assertEquals("[\"demo:tower\"]", detail(index, "pool:demo:tower/start").get("relatedStructures").toString());
        JsonObject biome = detail(index, "biome:demo:meadow");
        // The priority-1 copy gives 0.8 and the priority -1 copy would give 9.9, so the higher
        // priority wins.
        assertEquals("0.8", biome.getAsJsonObject("details").get("temperature").getAsString(), "higher priority wins");
        // The slime comes from the biome's monster spawners.
        assertEquals("[\"minecraft:slime\"]|[\"demo:tower\"]", biome.get("relatedEntityIds") + "|" + biome.get("relatedStructures"));
        JsonObject loot = detail(index, "loot_table:demo:chests/tower");
        // Loot entries are reported as an item reference and an item tag reference.
        assertEquals("[\"item:minecraft:diamond\",\"item_tag:minecraft:logs\"]|[\"demo:tower\"]", loot.get("references") + "|" + loot.get("relatedStructures"));
        assertEquals("demo:sky_type", detail(index, "dimension:demo:sky").getAsJsonObject("details").get("type").getAsString());
    }

    @Test
    void brokenFilesLimitsAndBadRequestsAreReported() throws IOException {
        List<WorldgenScanner.Resource> broken = new ArrayList<>(pack());
        // Truncated JSON at the same path prefix as the good biome.
        broken.add(resource("data/demo/worldgen/biome/broken.json", 0, "{\"temperature\":".getBytes(StandardCharsets.UTF_8)));
        // A malformed .nbt entry placed where templates are read.
        broken.add(resource("data/demo/structure/bad.nbt", 0, new byte[] {10, 0}));
        WorldgenIndex index = WorldgenScanner.scan(broken, "local_reference", () -> false);
        JsonObject page = json(answer(index, page("", 0, "")));
        // The scan is marked partial, yet the entries that parsed are still indexed.
        assertTrue(page.get("partial").getAsBoolean() && index.entry("structure:demo:tower").isPresent());
        // The diagnostics name the path of the broken file.
        assertTrue(page.getAsJsonArray("diagnostics").toString().contains("data/demo/worldgen/biome/broken.json"));
        // A revision that does not match the index gets the error "stale" and no data.
        String stale = WorldgenProtocol.request(new WorldgenProtocol.Request(SESSION, 2, "page", "00000000000000000000000000000000", 0, "", "", ""));
        assertEquals("stale", WorldgenProtocol.decodeResponse(answer(index, stale)).error());
        // The current revision is fetched first, so the only fault left is the unknown key,
        // answered with "not_found".
        String missing = WorldgenProtocol.request(new WorldgenProtocol.Request(SESSION, 3, "detail", revision(index), 0, "", "", "structure:demo:missing"));
        assertEquals("not_found", WorldgenProtocol.decodeResponse(answer(index, missing)).error());
        // No reply means answer's reply list stays empty and it returns null.
        assertNull(answer(index, page("", 5, "")), "cursor without a revision: no reply");
        // A malformed session is dropped without any reply.
        assertNull(answer(index, stale.replace(SESSION, "not-a-session")));
        // A key with an unknown kind prefix gets no reply at all, unlike a missing but well-formed
        // key.
        assertNull(answer(index, missing.replace("structure:demo:missing", "unknown:demo:x")));

        WorldgenScanner.Limits defaults = WorldgenScanner.Limits.defaults();
        // Only the first limit is set to 2 and the rest keep their defaults, so the scan stops
        // after two resources and is partial.
        WorldgenIndex limited = WorldgenScanner.scan(pack(), "local_reference", new WorldgenScanner.Limits(2, defaults.fileBytes(),
                defaults.totalBytes(), defaults.expandedBytes(), defaults.nbtDepth(), defaults.nanos()), () -> false);
        assertTrue(limited.partial());
        assertEquals(2, limited.resourcesRead());
        assertEquals(2, limited.entries().size());
        // Cancelling from the start leaves no entries but still records a diagnostic and marks the
        // index partial.
        WorldgenIndex cancelled = WorldgenScanner.scan(pack(), "local_reference", () -> true);
        assertTrue(cancelled.partial() && cancelled.entries().isEmpty() && !cancelled.diagnostics().isEmpty());
        // Only .nbt files are supported as structure templates; a .json file at the same place is
        // not.
        assertTrue(WorldgenScanner.supports("data/demo/structure/tower/base.nbt"));
        assertFalse(WorldgenScanner.supports("data/demo/structure/tower/base.json"));
    }

    /** Answered by the server (WorldgenNetwork.receiveServer) from this index, to a new player each time so the rate limit never refuses; null without a reply. */
    private static String answer(WorldgenIndex index, String document) {
        MinecraftServer server = GameFixture.server();
        // The index hook is reinstalled only when the index differs from the last one served.
        if (served != index) WorldgenNetwork.serverIndex(() -> index);
        served = index;
        List<String> replies = new ArrayList<>();
        // The sender is replaced on every call so that replies land in this call's own list.
        WorldgenNetwork.serverSender((player, payload) -> replies.add(payload.json()));
        // A random UUID gives each request a new player, as the doc comment explains.
        WorldgenNetwork.receiveServer(new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Browser"), ClientInformation.createDefault()),
                new WorldgenPayload(document));
        // Only the first reply is returned; an empty list becomes null.
        return replies.isEmpty() ? null : replies.getFirst();
    }

    /**
     * Fetches a fresh page to learn the index's current revision, which detail requests must
     * carry.
     */
    private static String revision(WorldgenIndex index) { return json(answer(index, page("", 0, ""))).get("revision").getAsString(); }

    /**
     * Hand-built request JSON with request id 1 and an empty revision; the kind, cursor and query
     * are inserted without escaping.
     */
    private static String page(String kind, int cursor, String query) {
        return "{\"version\":1,\"session\":\"" + SESSION + "\",\"request\":1,\"action\":\"page\",\"revision\":\"\",\"cursor\":" + cursor
                + ",\"kind\":\"" + kind + "\",\"query\":\"" + query + "\"}";
    }

    private static JsonObject detail(WorldgenIndex index, String key) {
        // The detail request carries the current revision, so it cannot come back stale.
        String reply = answer(index, WorldgenProtocol.request(new WorldgenProtocol.Request(SESSION, 4, "detail", revision(index), 0, "", "", key)));
        // The reply must decode through WorldgenProtocol and name the requested key before its raw
        // entry object is returned.
        assertEquals(key, WorldgenProtocol.decodeResponse(reply).detail().entry().key());
        return json(reply).getAsJsonObject("entry");
    }

    private static JsonObject json(String document) { return JsonParser.parseString(document).getAsJsonObject(); }

    private static List<WorldgenScanner.Resource> pack() throws IOException {
        return List.of(
                json("data/demo/worldgen/structure/tower.json", "{'type':'minecraft:jigsaw','start_pool':'demo:tower/start','size':3,'biomes':['demo:meadow'],'step':'surface_structures'}"),
                json("data/demo/worldgen/template_pool/tower/start.json", "{'fallback':'minecraft:empty','elements':[{'weight':1,'element':{'element_type':'minecraft:single_pool_element','location':'demo:tower/base','processors':'minecraft:empty','projection':'rigid'}}]}"),
                resource("data/demo/structure/tower/base.nbt", 0, template()),
                json("data/demo/worldgen/biome/meadow.json", "{'temperature':0.8,'downfall':0.4,'has_precipitation':true,'spawners':{'monster':[{'type':'minecraft:slime','weight':10,'minCount':1,'maxCount':2}]}}"),
                resource("data/demo/worldgen/biome/meadow.json", -1, "{\"temperature\":9.9}".getBytes(StandardCharsets.UTF_8)),
                json("data/demo/dimension/sky.json", "{'type':'demo:sky_type','generator':{'type':'minecraft:noise','settings':'minecraft:overworld','biome_source':{'type':'minecraft:fixed','biome':'demo:meadow'}}}"),
                json("data/demo/worldgen/structure_set/towers.json", "{'structures':[{'structure':'demo:tower','weight':1}],'placement':{'type':'minecraft:random_spread','spacing':24,'separation':8,'salt':1}}"),
                json("data/demo/loot_table/chests/tower.json", "{'type':'minecraft:chest','pools':[{'rolls':1,'entries':[{'type':'minecraft:item','name':'minecraft:diamond'},{'type':'minecraft:tag','name':'minecraft:logs','expand':true}]}]}"));
    }

    private static WorldgenScanner.Resource json(String path, String text) {
        // Single quotes are turned into double quotes so the pack JSON can be written inline, and
        // every such file gets priority 1.
        return resource(path, 1, text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private static WorldgenScanner.Resource resource(String path, int priority, byte[] bytes) {
        // The supplier opens a new stream on each call, so the same resource can be read more than
        // once.
        return new WorldgenScanner.Resource(path, "test_pack", priority, () -> new ByteArrayInputStream(bytes));
    }

    /** Gzip NBT: a zombie entity, a spawner block (skeleton) and a chest with a loot table. */
    private static byte[] template() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bytes))) {
            // NBT tag ids used here are 10 compound, 9 list, 8 string, 3 int and 0 end; the root
            // is a compound with an empty name.
            out.writeByte(10); out.writeUTF("");
            // One entity element holding an "nbt" compound with the zombie id; the two end tags
            // close "nbt" and then the element.
            list(out, "entities", 1); out.writeByte(10); out.writeUTF("nbt"); text(out, "id", "minecraft:zombie"); out.writeByte(0); out.writeByte(0);
            // Two palette elements, spawner at index 0 and chest at index 1, each closed by an end
            // tag.
            list(out, "palette", 2); text(out, "Name", "minecraft:spawner"); out.writeByte(0); text(out, "Name", "minecraft:chest"); out.writeByte(0);
            list(out, "blocks", 2);
            // State 0 points to the spawner in the palette.
            out.writeByte(3); out.writeUTF("state"); out.writeInt(0);
            out.writeByte(10); out.writeUTF("nbt"); text(out, "id", "minecraft:mob_spawner");
            out.writeByte(10); out.writeUTF("SpawnData"); out.writeByte(10); out.writeUTF("entity"); text(out, "id", "minecraft:skeleton");
            // The four end tags close entity, SpawnData, nbt and the block element.
            out.writeByte(0); out.writeByte(0); out.writeByte(0); out.writeByte(0);
            // State 1 points to the chest, whose nbt carries the loot table id.
            out.writeByte(3); out.writeUTF("state"); out.writeInt(1);
            out.writeByte(10); out.writeUTF("nbt"); text(out, "id", "minecraft:chest"); text(out, "LootTable", "demo:chests/tower"); out.writeByte(0); out.writeByte(0);
            // Closes the root compound.
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    private static void list(DataOutputStream out, String name, int size) throws IOException {
        // A list header holds the list tag id, the name, the element type (compound) and the
        // element count.
        out.writeByte(9); out.writeUTF(name); out.writeByte(10); out.writeInt(size);
    }

    private static void text(DataOutputStream out, String name, String value) throws IOException {
        // A named string tag: tag id 8, the name, then the value.
        out.writeByte(8); out.writeUTF(name); out.writeUTF(value);
    }
}
