/*
 * Builds a loot table as JSON from a list of drop rows and writes it into a new, uniquely named
 * datapack folder. compose either deep-copies the given table and appends to its pools, or starts
 * an empty generic table. Each Drop becomes its own single-roll pool with a random-chance
 * condition and a set_count function, plus custom data for the study book. export calls compose,
 * checks the export root and target against symbolic links and redirection, then writes
 * pack.mcmeta, the table and a README. Every file is created with CREATE_NEW, so no existing file
 * is ever overwritten.
 */
package com.garvelia.tensura_framework_control.loot;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.worldgen.WorldgenScanner;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Builds and writes Minecraft1.21.1 loot datapacks from an explicit resource decision. */
public final class CustomLootExporter {
    /**
     * One pretty-printing instance serves both written JSON files; the size budgets in compose
     * measure the compact toString form, not this output.
     */
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * APPEND keeps every original pool and adds new ones after them; REPLACE discards the original
     * and keeps only the new pools.
     */
    public enum Mode { APPEND, REPLACE }

    /**
     * Rows are validated here, so compose can trust them: a count of 1 to 64 with minimum not
     * above maximum, and a finite chance in [0, 1]. For example, minimum 2 with maximum 1 throws,
     * and a NaN chance fails isFinite.
     */
    public record Drop(String item, int minimum, int maximum, double chance, String skill) {
        public Drop {
            if (!WorldgenScanner.validId(item) || minimum < 1 || maximum < minimum || maximum > 64
                    || !Double.isFinite(chance) || chance < 0.0 || chance > 1.0) {
                throw new IllegalArgumentException("Invalid item, count or final probability");
            }
            // A null skill throws NullPointerException, and a whitespace-only skill strips to
            // empty, which means no specific skill.
            skill = Objects.requireNonNull(skill).strip();
            if (!skill.isEmpty() && (!WorldgenScanner.validId(skill)
                    || !item.equals("tensura_skill_books:skill_study_book") || maximum != 1)) {
                throw new IllegalArgumentException("A specified skill requires a single Skill Study Book");
            }
        }
    }

    public record Result(Path directory, Path table, String tableId) {
    }

    private CustomLootExporter() {
    }

    /**
     * Requires a non-null mode, a valid table id and 1 to 64 drops; original is required for
     * APPEND and ignored for REPLACE.
     */
    public static JsonObject compose(String tableId, JsonObject original, List<Drop> drops, Mode mode) {
        Objects.requireNonNull(mode, "Explicit append or replace mode required");
        if (!WorldgenScanner.validId(tableId) || drops.isEmpty() || drops.size() > 64) {
            throw new IllegalArgumentException("Invalid loot draft");
        }
        if (mode == Mode.APPEND && original == null) {
            throw new IllegalArgumentException("Append requires the original resource definition; choose explicit replace for a new table");
        }
        // Copying keeps the caller's original unchanged when pools are appended below.
        JsonObject table = mode == Mode.APPEND ? original.deepCopy() : new JsonObject();
        // The original is checked against its budget before drops are added; in REPLACE mode this
        // table is always tiny.
        if (table.toString().length() > 2_000_000) {
            throw new IllegalArgumentException("Original loot definition exceeds export budget");
        }
        if (mode == Mode.REPLACE) {
            // A new datapack replaces the whole resource here.
            table.addProperty("type", "minecraft:generic");
        }
        if (table.has("pools") && !table.get("pools").isJsonArray()) {
            throw new IllegalArgumentException("Original pools are not an array");
        }
        // A missing pools member starts an empty array, while a pools member that is not an array
        // was rejected just above.
        JsonArray pools = table.has("pools") ? table.getAsJsonArray("pools") : new JsonArray();
        if (pools.size() > 1024) {
            throw new IllegalArgumentException("Too many original pools");
        }
        int independentPoolCount = 0;
        // Each drop gets a separate one-roll pool, so the rows roll independently: two rows at 0.5
        // both drop with probability 0.25, and neither drops with probability 0.25.
        for (Drop drop : drops) {
            JsonObject pool = new JsonObject();
            pool.addProperty("rolls", 1);
            JsonArray conditions = new JsonArray();
            JsonObject chance = new JsonObject();
            chance.addProperty("condition", "minecraft:random_chance");
            chance.addProperty("chance", drop.chance());
            conditions.add(chance);
            pool.add("conditions", conditions);
            JsonObject item = new JsonObject();
            item.addProperty("type", "minecraft:item");
            item.addProperty("name", drop.item());
            JsonArray functions = new JsonArray();
            JsonObject count = new JsonObject();
            count.addProperty("function", "minecraft:set_count");
            // Equal bounds give a constant, such as 3 for 3..3; otherwise a uniform range is used,
            // so 1..4 becomes {min 1, max 4}.
            if (drop.minimum() == drop.maximum()) {
                count.addProperty("count", drop.minimum());
            } else {
                JsonObject range = new JsonObject();
                range.addProperty("type", "minecraft:uniform");
                range.addProperty("min", drop.minimum());
                range.addProperty("max", drop.maximum());
                count.add("count", range);
            }
            functions.add(count);
            // The study book always gets custom data: an empty skill selects the ALL random
            // category, and any other skill writes that skill_id.
            if (drop.item().equals("tensura_skill_books:skill_study_book")) {
                JsonObject tag = new JsonObject();
                tag.addProperty("function", "minecraft:set_custom_data");
                tag.addProperty("tag", drop.skill().isEmpty() ? "{random_category:\"ALL\"}"
                        : "{skill_id:\"" + drop.skill() + "\"}");
                functions.add(tag);
            }
            item.add("functions", functions);
            JsonArray entries = new JsonArray();
            entries.add(item);
            pool.add("entries", entries);
            // Independent rows intentionally use separate pools.
            pools.add(pool);
            independentPoolCount++;
        }
        table.add("pools", pools);
        // The budget is checked again after up to 64 pools are added to as many as 1024 original
        // pools.
        if (table.toString().length() > 2_500_000) {
            throw new IllegalArgumentException("Exported table exceeds budget");
        }
        return table;
    }

    public static Result export(Path exportRoot, String tableId, JsonObject original, List<Drop> drops, Mode mode)
            throws IOException {
        JsonObject table = compose(tableId, original, drops, mode);
        // Absolute, normalized form lets noLinks compare each component with its real path.
        Path base = exportRoot.toAbsolutePath().normalize();
        noLinks(base);
        Files.createDirectories(base);
        // The check runs again after createDirectories, because components that did not exist
        // before may have just been created.
        noLinks(base);
        // Epoch milliseconds plus the first 8 characters of a random UUID give a fresh folder
        // name; createDirectory throws if the folder already exists, so exports never share a
        // folder.
        String name = "framework-loot-" + Instant.now().toEpochMilli() + "-" + UUID.randomUUID().toString().substring(0, 8);
        Path directory = base.resolve(name);
        Files.createDirectory(directory);
        String[] id = tableId.split(":", 2);
        // The target is data/<namespace>/loot_table/<path>.json; the startsWith check after
        // normalizing rejects any path segments that would climb out of the new folder.
        Path target = directory.resolve("data").resolve(id[0]).resolve("loot_table").resolve(id[1] + ".json").normalize();
        if (!target.startsWith(directory)) {
            throw new IOException("Escaping loot export path");
        }
        Files.createDirectories(target.getParent());
        // Walks from the table file up to the filesystem root, covering the newly created
        // directories and the base.
        noLinks(target);
        JsonObject pack = new JsonObject();
        JsonObject meta = new JsonObject();
        meta.addProperty("pack_format", 48);
        meta.addProperty("description", "Tensura Framework Control custom loot: " + tableId);
        pack.add("pack", meta);
        writeNew(directory.resolve("pack.mcmeta"), JSON.toJson(pack));
        writeNew(target, JSON.toJson(table));
        writeNew(directory.resolve("README.txt"), "Minecraft1.21.1 datapack. Mode=" + mode + ". Table=" + tableId
                + "\nInstall this new folder into the target world's datapacks and enable/reload there. Remote servers need administrator installation.\n"
                + "Each configured row is one independent final chance per native table evaluation; nested tables can be evaluated repeatedly.\n"
                + "Append preserves the resource JSON, not a snapshot of runtime-injected pools. Skill Books and other mods retain their normal additive integrations.\n"
                + "This export does not edit Skill Books config, grant items/skills, open containers, regenerate chunks, or change already generated chest contents.\n");
        return new Result(directory, target, tableId);
    }

    /**
     * Writes UTF-8 text plus a trailing newline; CREATE_NEW makes the call fail rather than
     * overwrite an existing file.
     */
    static void writeNew(Path path, String value) throws IOException {
        try (OutputStream out = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            out.write((value + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Each component from the path up to its root must be neither a symbolic link nor, if it
     * exists, resolve to a real path different from its normalized absolute path; components that
     * do not exist yet are skipped.
     */
    private static void noLinks(Path path) throws IOException {
        for (Path p = path; p != null; p = p.getParent()) {
            if (Files.isSymbolicLink(p)) {
                throw new IOException("Linked loot export path");
            }
            if (Files.exists(p, java.nio.file.LinkOption.NOFOLLOW_LINKS) && !p.toRealPath().equals(p.toAbsolutePath().normalize())) {
                throw new IOException("Redirected loot export path");
            }
        }
    }
}
