/*
 * Checks that CustomLootExporter writes a complete datapack for each export, with pack.mcmeta, a
 * README and the table file, in both append and replace modes. It also checks that invalid rows
 * and export arguments are refused with IllegalArgumentException before anything is written.
 */
package com.garvelia.tensura_framework_control.loot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CustomLootExporterTest {
    /**
     * One chest table with a single bread pool, which append mode must keep first.
     */
    private static final String ORIGINAL = "{\"type\":\"minecraft:chest\",\"pools\":[{\"rolls\":1,\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:bread\"}]}]}";

    @Test
    void appendAndReplaceWriteCompleteDatapacks(@TempDir Path root) throws IOException {
        JsonObject original = JsonParser.parseString(ORIGINAL).getAsJsonObject();
        // The second drop's skill id has surrounding spaces, and the written tag shows it trimmed.
        List<CustomLootExporter.Drop> drops = List.of(new CustomLootExporter.Drop("minecraft:diamond", 1, 3, 0.25, ""),
                new CustomLootExporter.Drop("tensura_skill_books:skill_study_book", 1, 1, 0.5, " tensura:great_sage "));
        CustomLootExporter.Result appended = CustomLootExporter.export(root, "demo:chests/tower", original, drops, CustomLootExporter.Mode.APPEND);
        assertEquals(appended.directory().resolve("data/demo/loot_table/chests/tower.json"), appended.table());
        assertEquals(48, read(appended.directory().resolve("pack.mcmeta")).getAsJsonObject("pack").get("pack_format").getAsInt());
        assertTrue(Files.readString(appended.directory().resolve("README.txt")).contains("Mode=APPEND. Table=demo:chests/tower"));
        String table = read(appended.table()).toString();
        // Append output starts with the original pool unchanged, then one pool per drop: rolls 1,
        // a random_chance condition with the drop's chance, the item, and a uniform count for
        // 1..3.
        assertTrue(table.startsWith("{\"type\":\"minecraft:chest\",\"pools\":[" + original.getAsJsonArray("pools").get(0) + ",{\"rolls\":1,"
                + "\"conditions\":[{\"condition\":\"minecraft:random_chance\",\"chance\":0.25}],\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:diamond\","
                + "\"functions\":[{\"function\":\"minecraft:set_count\",\"count\":{\"type\":\"minecraft:uniform\",\"min\":1,\"max\":3}}]}]},"), table);
        // The skill book drop ends with a set_custom_data function carrying skill_id.
        assertTrue(table.endsWith("{\"function\":\"minecraft:set_custom_data\",\"tag\":\"{skill_id:\\\"tensura:great_sage\\\"}\"}]}]}]}"), table);
        assertEquals(1, original.getAsJsonArray("pools").size(), "the caller's table is not changed");

        CustomLootExporter.Result replaced = CustomLootExporter.export(root, "demo:chests/tower", original,
                List.of(new CustomLootExporter.Drop("minecraft:emerald", 2, 2, 1.0, "")), CustomLootExporter.Mode.REPLACE);
        // A second export gets its own directory under the same root.
        assertNotEquals(appended.directory(), replaced.directory());
        // Replace writes a new table of type minecraft:generic holding only the drops; a count of
        // 2..2 is written as the plain number 2.
        assertEquals("{\"type\":\"minecraft:generic\",\"pools\":[{\"rolls\":1,\"conditions\":[{\"condition\":\"minecraft:random_chance\",\"chance\":1.0}],"
                + "\"entries\":[{\"type\":\"minecraft:item\",\"name\":\"minecraft:emerald\",\"functions\":[{\"function\":\"minecraft:set_count\",\"count\":2}]}]}]}",
                read(replaced.table()).toString());
        assertTrue(Files.readString(replaced.directory().resolve("README.txt")).contains("Mode=REPLACE"));
    }

    @Test
    void invalidRowsAndDraftsAreRefusedBeforeWriting(@TempDir Path root) throws IOException {
        // Refused rows: minimum above maximum, a malformed id, a maximum of 65, a NaN chance, and
        // a skill id on an item other than the skill book.
        assertThrows(IllegalArgumentException.class, () -> new CustomLootExporter.Drop("minecraft:diamond", 2, 1, 0.5, ""));
        assertThrows(IllegalArgumentException.class, () -> new CustomLootExporter.Drop("Not An Id", 1, 1, 0.5, ""));
        assertThrows(IllegalArgumentException.class, () -> new CustomLootExporter.Drop("minecraft:diamond", 1, 65, 0.5, ""));
        assertThrows(IllegalArgumentException.class, () -> new CustomLootExporter.Drop("minecraft:diamond", 1, 1, Double.NaN, ""));
        assertThrows(IllegalArgumentException.class, () -> new CustomLootExporter.Drop("minecraft:diamond", 1, 1, 0.5, "tensura:great_sage"));
        List<CustomLootExporter.Drop> drops = List.of(new CustomLootExporter.Drop("minecraft:diamond", 1, 1, 1.0, ""));
        // Append without an original table is refused, as is any export with a malformed table id,
        // and the root stays empty, so nothing was written.
        assertThrows(IllegalArgumentException.class, () -> CustomLootExporter.export(root, "demo:x", null, drops, CustomLootExporter.Mode.APPEND));
        assertThrows(IllegalArgumentException.class, () -> CustomLootExporter.export(root, "Bad Id", null, drops, CustomLootExporter.Mode.REPLACE));
        try (var files = Files.list(root)) { assertEquals(0, files.count()); }
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}
