/*
 * Turns data-pack resources into a WorldgenIndex. scan keeps the highest-priority resource for each
 * path and reads them in path order under the Limits (resource count, bytes per file and in total,
 * expanded NBT bytes and depth, time) and the cancelled supplier. Each definition becomes one row:
 * a JSON file gives its top-level values as details plus references of its kind, and an .nbt
 * template gives what TemplateDeclarations finds in it. A second pass follows structure sets,
 * start pools, pool elements and template jigsaws, so that pools, templates, biomes and loot tables
 * list the structures that reach them and structures list their templates' entities. A limit, a
 * cancellation or an unreadable resource marks the index partial with a diagnostic.
 */
package com.garvelia.tensura_framework_control.worldgen;

import com.garvelia.tensura_framework_control.network.WorldgenProtocol;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * All mutable state lives in a Scan object created for each call, so separate scans share only the
 * constant tables.
 */
public final class WorldgenScanner {
    /**
     * Resources are opened only when scan reaches them, and each stream is closed right after it
     * is read; entries that lose on priority or come after a limit are never opened.
     */
    @FunctionalInterface
    public interface Opener { InputStream open() throws IOException; }

    /** path is relative to the pack root, e.g. data/minecraft/worldgen/biome/plains.json. */
    public record Resource(String path, String source, int priority, Opener opener) {}

    /**
     * Byte fields are in bytes and nanos is in nanoseconds. The defaults are 50,000 resources, 8
     * MiB per file, 512 MiB in total, 32 MiB of expanded NBT, a depth of 512, and 120 seconds.
     */
    public record Limits(int resources, int fileBytes, long totalBytes, int expandedBytes, int nbtDepth, long nanos) {
        public static Limits defaults() { return new Limits(50_000, 8 << 20, 512L << 20, 32 << 20, 512, 120_000_000_000L); }
    }

    /** Folder under data/<namespace>/, the kind it holds and the file suffix. */
    private static final String[][] FOLDERS = {
        {"worldgen/structure/", "structure", ".json"}, {"worldgen/structure_set/", "structure_set", ".json"},
        {"worldgen/template_pool/", "pool", ".json"}, {"worldgen/biome/", "biome", ".json"},
        {"worldgen/placed_feature/", "placed_feature", ".json"}, {"worldgen/configured_feature/", "configured_feature", ".json"},
        {"worldgen/noise_settings/", "terrain", ".json"}, {"dimension/", "dimension", ".json"},
        {"dimension_type/", "dimension_type", ".json"}, {"structure/", "template", ".nbt"},
        {"loot_table/", "loot_table", ".json"}, {"loot_tables/", "loot_table", ".json"}};
    /**
     * LINKS caps the distinct pool and template keys visited per structure in link.
     * TEMPLATE_REFERENCES caps both the templates matched by name and the template references
     * added to a structure.
     */
    private static final int LINKS = 1_024, TEMPLATE_REFERENCES = 64;

    private WorldgenScanner() {}

    public static boolean validId(String id) { return WorldgenProtocol.validId(id); }

    /**
     * True for exactly the paths that scan would turn into rows, given a valid id.
     */
    public static boolean supports(String path) { return target(path) != null; }

    public static WorldgenIndex scan(List<Resource> resources, String authority, BooleanSupplier cancelled) {
        return scan(resources, authority, Limits.defaults(), cancelled);
    }

    public static WorldgenIndex scan(List<Resource> resources, String authority, Limits limits, BooleanSupplier cancelled) {
        // Higher priority wins for one path; on a tie the later resource wins, as in the preview.
        Map<String, Resource> chosen = new TreeMap<>();
        // Example: a path offered at priority 1 and then at priority 2 keeps the second; two
        // offers at priority 1 also keep the second, because the test is >=.
        for (Resource resource : resources) {
            Resource old = chosen.get(resource.path());
            if (old == null || resource.priority() >= old.priority()) chosen.put(resource.path(), resource);
        }
        Scan scan = new Scan();
        // The deadline is checked only before each resource, so one slow read can run past it, and
        // link is bounded only by cancellation.
        long deadline = System.nanoTime() + limits.nanos();
        for (Resource resource : chosen.values()) {
            String[] target = target(resource.path());
            // A legacy loot_tables path sorts after loot_table, so the modern definition is kept.
            if (target == null || scan.rows.containsKey(target[0] + ":" + target[1])) continue;
            // Both cancellation and limits only end this loop; linking still runs over the rows
            // already read.
            if (cancelled.getAsBoolean()) { scan.note("Resource scan cancelled; definitions not read are unconfirmed, not absent."); break; }
            // The counters grow after each file, so the last file read can push bytes past
            // totalBytes; the check applies before the next file.
            if (scan.read >= limits.resources() || scan.bytes >= limits.totalBytes() || System.nanoTime() > deadline) {
                scan.note("Resource scan limit reached; definitions not read are unconfirmed, not absent.");
                break;
            }
            // A file that fails gets no row, because read stores the row only at its end.
            // StackOverflowError is caught so that deeply nested JSON or NBT costs one diagnostic
            // instead of the whole scan.
            try { read(scan, resource, target[0], target[1], limits); }
            catch (IOException | RuntimeException | StackOverflowError failure) {
                scan.note("Unreadable resource " + resource.path() + ": " + failure.getClass().getSimpleName());
            }
        }
        // link runs even after a cancellation here; it checks cancelled again for each structure.
        link(scan, cancelled);
        // Added directly instead of through note, so this count line always follows the 48 kept
        // diagnostics.
        if (scan.omitted > 0) scan.diagnostics.add(scan.omitted + " further scan diagnostics omitted.");
        List<WorldgenEntry> entries = new ArrayList<>(scan.rows.size());
        // Rows come out in the order they were read, which is path order, and each set becomes an
        // immutable list.
        for (Row row : scan.rows.values()) entries.add(new WorldgenEntry(row.kind, row.id, row.source, authority, row.details,
                List.copyOf(row.entities), List.copyOf(row.structures), List.copyOf(row.references), row.notes));
        return WorldgenBudgets.bound(new WorldgenIndex(entries, scan.diagnostics, scan.partial, scan.read, scan.bytes));
    }

    /** {kind, id} for a supported path, e.g. data/ns/structure/a/b.nbt gives {template, ns:a/b}; otherwise null. */
    private static String[] target(String path) {
        // Five is the length of "data/"; the next slash ends the namespace.
        if (path == null || !path.startsWith("data/")) return null;
        int slash = path.indexOf('/', 5);
        if (slash < 0) return null;
        String rest = path.substring(slash + 1);
        for (String[] folder : FOLDERS) {
            // The length test needs a non-empty name, so data/ns/structure/.nbt is rejected. The
            // first folder that matches decides, and worldgen/structure/ never matches structure/,
            // because rest must start with the folder.
            if (rest.startsWith(folder[0]) && rest.endsWith(folder[2]) && rest.length() > folder[0].length() + folder[2].length()) {
                String id = path.substring(5, slash) + ":" + rest.substring(folder[0].length(), rest.length() - folder[2].length());
                // An invalid id returns null at once; later folders are not tried.
                return validId(id) ? new String[] {folder[1], id} : null;
            }
        }
        return null;
    }

    private static void read(Scan scan, Resource resource, String kind, String id, Limits limits) throws IOException {
        byte[] raw;
        // One byte past the limit shows an oversized file without reading all of it.
        try (InputStream input = resource.opener().open()) { raw = input.readNBytes((int) Math.min(Integer.MAX_VALUE - 8L, limits.fileBytes() + 1L)); }
        // Oversized files still count toward the resource and byte totals, with the bytes actually
        // read, at most the limit plus one.
        scan.read++;
        scan.bytes += raw.length;
        if (raw.length > limits.fileBytes()) { scan.note("Resource over the file size limit skipped: " + resource.path()); return; }
        Row row = new Row(kind, id, resource.source() == null ? "" : resource.source());
        if (kind.equals("template")) {
            TemplateDeclarations.Result result = TemplateDeclarations.read(raw, limits.expandedBytes(), limits.nbtDepth());
            template(row, result);
            if (result.truncated()) {
                row.notes.add("Template declarations were cut at a reading limit; more may exist.");
                scan.note("Template declarations truncated: " + id);
            }
        } else {
            // The String constructor replaces malformed UTF-8 with replacement characters instead
            // of failing; JSON syntax errors are runtime exceptions, which scan catches.
            JsonElement json = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            if (!json.isJsonObject()) throw new IOException("Definition is not a JSON object");
            definition(row, json.getAsJsonObject());
        }
        // The row is stored only after parsing succeeds, under the same kind:id key that scan
        // checks to skip duplicates.
        scan.rows.put(row.key(), row);
    }

    private static void template(Row row, TemplateDeclarations.Result result) {
        // Each TreeSet sorts and deduplicates; entity ids go both into entities and into
        // references with a prefix that says where they were found.
        for (String id : new TreeSet<>(result.entities())) { row.entities.add(id); row.references.add("template_entity:" + id); }
        for (String id : new TreeSet<>(result.spawnerEntities())) { row.entities.add(id); row.references.add("spawner_entity:" + id); }
        new TreeSet<>(result.lootTables()).forEach(id -> row.references.add("loot_table:" + id));
        new TreeSet<>(result.pools()).forEach(id -> row.references.add("pool:" + id));
        new TreeSet<>(result.blocks()).forEach(id -> row.references.add("declared_block:" + id));
        new TreeSet<>(result.markers()).forEach(text -> row.references.add("data_marker:" + text));
        // The counts use the raw collection sizes, not the deduplicated sets used for the
        // references.
        row.details.put("entities", Integer.toString(result.entities().size()));
        row.details.put("spawner_entities", Integer.toString(result.spawnerEntities().size()));
        row.details.put("jigsaw_pools", Integer.toString(result.pools().size()));
        // Block entities are kept only as a detail text, never as references.
        if (!result.blockEntities().isEmpty()) row.details.put("block_entities", String.join(", ", new TreeSet<>(result.blockEntities())));
    }

    private static void definition(Row row, JsonObject json) {
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            // text gives null for objects and nested arrays, so only primitives and flat arrays of
            // primitives become details. The cap of 32 applies only here; the kind-specific
            // details below may go past it.
            String text = text(field.getValue());
            if (text != null && row.details.size() < 32) row.details.put(field.getKey(), text);
        }
        switch (row.kind) {
            case "structure" -> {
                // ref drops null and invalid ids, so a structure without a start_pool string gets
                // no pool reference.
                row.ref("pool:", string(json, "start_pool"));
                for (String biome : strings(json.get("biomes"))) row.ref("biome:", biome);
                // Each override category is summarised from its spawns list in the same way as
                // biome spawners.
                if (json.get("spawn_overrides") instanceof JsonObject overrides) overrides.entrySet().forEach(category ->
                    { if (category.getValue() instanceof JsonObject override) spawns(row, category.getKey(), override.get("spawns")); });
            }
            case "structure_set" -> {
                if (json.get("placement") instanceof JsonObject placement) for (Map.Entry<String, JsonElement> field : placement.entrySet()) {
                    String text = text(field.getValue());
                    // Placement fields are flattened into the details, with "type" stored as
                    // "placement". These puts bypass the cap of 32 and overwrite any top-level
                    // detail with the same name; link later copies spacing and separation onto the
                    // structures.
                    if (text != null) row.details.put(field.getKey().equals("type") ? "placement" : field.getKey(), text);
                }
                for (JsonElement item : array(json, "structures")) {
                    // Entries without a valid structure id are skipped.
                    String id = item instanceof JsonObject entry ? string(entry, "structure") : null;
                    if (validId(id)) { row.structures.add(id); row.references.add("structure:" + id); }
                }
            }
            case "pool" -> {
                JsonArray elements = array(json, "elements");
                row.details.put("elements", Integer.toString(elements.size()));
                for (JsonElement item : elements) if (item instanceof JsonObject entry) element(row, entry.get("element"), 0);
                // The fallback pool is referenced as well, so link follows it like the pool's own
                // elements.
                row.ref("pool:", string(json, "fallback"));
            }
            case "biome" -> {
                // Each spawner category maps to a list of spawn objects.
                if (json.get("spawners") instanceof JsonObject spawners) spawners.entrySet().forEach(category -> spawns(row, category.getKey(), category.getValue()));
                // features is an array of generation steps, each a list of placed feature ids or a
                // single id.
                for (JsonElement step : array(json, "features")) for (String feature : strings(step)) row.ref("placed_feature:", feature);
            }
            case "dimension" -> {
                row.ref("dimension_type:", string(json, "type"));
                if (json.get("generator") instanceof JsonObject generator) {
                    row.detail("generator", string(generator, "type"));
                    row.detail("settings", string(generator, "settings"));
                    // Only a string settings value gives a terrain reference; an inline object
                    // gives null, and ref ignores it.
                    row.ref("terrain:", string(generator, "settings"));
                    if (generator.get("biome_source") instanceof JsonObject source) {
                        row.detail("biome_source", string(source, "type"));
                        StringJoiner biomes = new StringJoiner(", ");
                        row.detail("preset", string(source, "preset"));
                        // A single-biome source names one biome in "biome"; a "biomes" array may
                        // hold objects that carry a "biome" field or plain ids, and both forms are
                        // handled.
                        if (string(source, "biome") != null) biomes.add(string(source, "biome"));
                        for (JsonElement item : array(source, "biomes")) {
                            String biome = item instanceof JsonObject entry ? string(entry, "biome") : text(item);
                            if (biome != null) biomes.add(biome);
                        }
                        if (biomes.length() > 0) row.details.put("biomes", biomes.toString());
                        // Splitting the joined text back yields each biome id; ref drops the ones
                        // that fail validId, such as tags.
                        for (String biome : biomes.toString().split(", ")) row.ref("biome:", biome);
                    }
                }
            }
            case "placed_feature" -> {
                row.ref("configured_feature:", string(json, "feature"));
                // Only the number of placement modifiers is kept.
                row.details.put("placement_modifiers", Integer.toString(array(json, "placement").size()));
            }
            case "loot_table" -> {
                JsonArray pools = array(json, "pools");
                row.details.put("pools", Integer.toString(pools.size()));
                // A one-element array serves as a mutable counter shared across the recursion in
                // loot and entries.
                int[] count = {0};
                loot(row, pools, count, 0);
                row.details.put("entries", Integer.toString(count[0]));
                // Vanilla names an entity's own table <ns>:entities/<name>, e.g. minecraft:entities/zombie.
                int colon = row.id.indexOf(':');
                String path = row.id.substring(colon + 1);
                // Only direct children of entities/ qualify: minecraft:entities/zombie gives
                // minecraft:zombie, while minecraft:entities/sheep/white has a further slash and
                // gives nothing.
                if (path.startsWith("entities/") && path.indexOf('/', 9) < 0 && validId(row.id.substring(0, colon + 1) + path.substring(9))) {
                    row.entities.add(row.id.substring(0, colon + 1) + path.substring(9));
                    row.notes.add("The entity is inferred from the table name; other entities may use this table too.");
                }
            }
            default -> { }
        }
    }

    /** Follows list_pool_element nesting a few levels deep. */
    private static void element(Row row, JsonElement value, int depth) {
        // Depths 0 to 8 are processed, so at most nine nested levels are followed.
        if (!(value instanceof JsonObject element) || depth > 8) return;
        // Template elements name their template in location and feature elements their placed
        // feature in feature; ref ignores whichever one is absent.
        row.ref("template:", string(element, "location"));
        row.ref("placed_feature:", string(element, "feature"));
        for (JsonElement child : array(element, "elements")) element(row, child, depth + 1);
    }

    /** Walks loot pools and nested entries (children, inline tables) for item, tag and table references. */
    private static void loot(Row row, JsonArray pools, int[] count, int depth) {
        // loot and entries share one depth counter that grows at each level, so pools, children
        // and inline tables together are cut at depth 16.
        if (depth > 16) return;
        for (JsonElement pool : pools) if (pool instanceof JsonObject object) entries(row, array(object, "entries"), count, depth + 1);
    }

    private static void entries(Row row, JsonArray entries, int[] count, int depth) {
        if (depth > 16) return;
        for (JsonElement item : entries) {
            if (!(item instanceof JsonObject entry)) continue;
            // Every object entry at any depth is counted, including children and entries inside
            // inline tables.
            count[0]++;
            // A missing type becomes the text "null", which matches no case. Dropping everything
            // up to the colon makes both minecraft:item and item match, and with no colon indexOf
            // gives -1, so the whole type is kept.
            String type = String.valueOf(string(entry, "type"));
            switch (type.substring(type.indexOf(':') + 1)) {
                case "item" -> row.ref("item:", string(entry, "name"));
                case "tag" -> row.ref("item_tag:", string(entry, "name"));
                case "loot_table" -> {
                    // value is preferred and name is the fallback; an inline object is walked as a
                    // table, while a string becomes a loot_table reference.
                    JsonElement value = entry.has("value") ? entry.get("value") : entry.get("name");
                    if (value instanceof JsonObject inline) loot(row, array(inline, "pools"), count, depth + 1);
                    else row.ref("loot_table:", text(value));
                }
                default -> { }
            }
            // Children are walked for every entry type, not only for those matched above.
            entries(row, array(entry, "children"), count, depth + 1);
        }
    }

    /** One summary per category, in the runtime overlay's format: "id (weight=w, group=a..b)". */
    private static void spawns(Row row, String category, JsonElement list) {
        StringJoiner shown = new StringJoiner("; ");
        // A missing or non-array list is treated as empty.
        for (JsonElement item : list instanceof JsonArray array ? array : new JsonArray()) {
            if (!(item instanceof JsonObject spawn) || !validId(string(spawn, "type"))) continue;
            row.entities.add(string(spawn, "type"));
            // Once the summary reaches 1,024 characters no more spawns are added to it, but their
            // entities are still recorded. A missing weight or count shows as "null". Example:
            // minecraft:zombie (weight=95, group=4..4).
            if (shown.length() < 1_024) shown.add(string(spawn, "type") + " (weight=" + text(spawn.get("weight"))
                    + ", group=" + text(spawn.get("minCount")) + ".." + text(spawn.get("maxCount")) + ")");
        }
        // Each category gets its own detail key, for example spawns.monster.
        if (shown.length() > 0) row.details.put("spawns." + category, shown.toString());
    }

    private static void link(Scan scan, BooleanSupplier cancelled) {
        TreeMap<String, Row> templates = new TreeMap<>();
        // Sorted by id so that subMap below can pick every template whose id starts with a
        // structure id.
        for (Row row : scan.rows.values()) if (row.kind.equals("template")) templates.put(row.id, row);
        // Structure sets are handled first, so their references, spacing and separation are on the
        // structures before the structure pass.
        for (Row set : List.copyOf(scan.rows.values())) {
            if (!set.kind.equals("structure_set")) continue;
            for (String id : set.structures) if (scan.rows.get("structure:" + id) instanceof Row structure) {
                structure.references.add("structure_set:" + set.id);
                // putIfAbsent keeps the structure's own top-level value, or the value from the
                // first set in read order.
                for (String key : List.of("spacing", "separation")) if (set.details.get(key) != null) structure.details.putIfAbsent(key, set.details.get(key));
            }
        }
        for (Row structure : List.copyOf(scan.rows.values())) {
            if (!structure.kind.equals("structure")) continue;
            // Checked once per structure; links made for earlier structures are kept.
            if (cancelled.getAsBoolean()) { scan.note("Structure linking cancelled; associations are incomplete."); return; }
            Deque<String> queue = new ArrayDeque<>();
            for (String reference : structure.references) {
                if (reference.startsWith("pool:") || reference.startsWith("template:")) queue.add(reference);
                // The biome link goes one way: the biome lists the structure, and no reference is
                // added to the structure.
                if (reference.startsWith("biome:") && scan.rows.get(reference) instanceof Row biome) biome.structures.add(structure.id);
            }
            // A structure without a start pool is code-driven; templates named after it are its likely pieces.
            if (queue.isEmpty()) {
                // Keeps only an exact id, a sub-path or a numeric suffix. For ns:tower, the
                // templates ns:tower, ns:tower/base, ns:tower_1 and ns:tower2 match, but ns:towers
                // does not.
                for (String id : templates.subMap(structure.id, structure.id + '\uffff').keySet()) {
                    String rest = id.substring(structure.id.length());
                    if (rest.isEmpty() || rest.startsWith("/") || rest.matches("_?[0-9].*")) queue.add("template:" + id);
                    if (queue.size() >= TEMPLATE_REFERENCES) break;
                }
                if (!queue.isEmpty()) structure.notes.add("Templates matched by name; code-driven placement may use only some of them.");
            }
            Set<String> reached = new LinkedHashSet<>();
            // Breadth-first walk through pool and template references, stopping once LINKS
            // distinct keys have been visited.
            while (!queue.isEmpty() && reached.size() < LINKS) {
                String key = queue.poll();
                // Keys already visited or without a row are skipped, but still count toward LINKS;
                // a pool that was not read ends that branch.
                if (!reached.add(key) || !(scan.rows.get(key) instanceof Row piece)) continue;
                // Every pool and template reached records the structure, which is how they list
                // the structures that reach them.
                piece.structures.add(structure.id);
                for (String reference : piece.references) if (reference.startsWith("pool:") || reference.startsWith("template:")) queue.add(reference);
            }
            // Anything left in the queue means the LINKS cap stopped the walk.
            if (!queue.isEmpty()) structure.notes.add("Jigsaw associations were limited to " + LINKS + " pools and templates.");
            List<String> found = new ArrayList<>();
            for (String key : reached) {
                if (!key.startsWith("template:") || !(scan.rows.get(key) instanceof Row template)) continue;
                found.add(key);
                structure.entities.addAll(template.entities);
                for (String reference : template.references) {
                    // Entity references from templates are copied onto the structure, and each
                    // loot table a template names also records the structure.
                    if (reference.startsWith("template_entity:") || reference.startsWith("spawner_entity:")) structure.references.add(reference);
                    if (reference.startsWith("loot_table:")) {
                        structure.references.add(reference);
                        if (scan.rows.get(reference) instanceof Row table) table.structures.add(structure.id);
                    }
                }
            }
            // Template references are added last, in visit order, and at most 64 of them.
            found.stream().limit(TEMPLATE_REFERENCES).forEach(structure.references::add);
        }
    }

    /** A primitive as text, or an array of primitives joined with ", "; null otherwise. */
    private static String text(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        if (value.isJsonPrimitive()) return value.getAsString();
        if (!value.isJsonArray() || value.getAsJsonArray().isEmpty()) return null;
        StringJoiner joined = new StringJoiner(", ");
        for (JsonElement item : value.getAsJsonArray()) {
            if (!item.isJsonPrimitive()) return null;
            // Items after 1,024 characters are dropped from the text, but a later non-primitive
            // still makes the whole result null.
            if (joined.length() < 1_024) joined.add(item.getAsString());
        }
        return joined.toString();
    }

    private static String string(JsonObject json, String key) {
        // A missing key gives null, because the pattern does not match null.
        return json.get(key) instanceof JsonElement value && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** A single id or an array of ids; tags (#...) fail validId later and are left out of references. */
    private static List<String> strings(JsonElement value) {
        List<String> result = new ArrayList<>();
        // Numbers and booleans become text as well; an empty result means the value was missing or
        // held no primitives.
        if (value != null && value.isJsonPrimitive()) result.add(value.getAsString());
        else if (value instanceof JsonArray array) for (JsonElement item : array) if (item.isJsonPrimitive()) result.add(item.getAsString());
        return result;
    }

    private static JsonArray array(JsonObject json, String key) {
        // A missing or non-array value gives a fresh empty array, so callers can loop without null
        // checks.
        return json.get(key) instanceof JsonArray array ? array : new JsonArray();
    }

    private static final class Scan {
        /**
         * Insertion order is read order, which is the order of the output entries.
         */
        final Map<String, Row> rows = new LinkedHashMap<>();
        final List<String> diagnostics = new ArrayList<>();
        boolean partial;
        int read, omitted;
        long bytes;

        /**
         * Each note marks the index partial, even when the diagnostic text itself is dropped.
         */
        void note(String text) {
            partial = true;
            // After 48 diagnostics, further ones are only counted in omitted.
            if (diagnostics.size() < 48) diagnostics.add(text); else omitted++;
        }
    }

    private static final class Row {
        final String kind, id, source;
        final Map<String, String> details = new LinkedHashMap<>();
        /**
         * Linked sets deduplicate while keeping first-insertion order.
         */
        final Set<String> entities = new LinkedHashSet<>(), structures = new LinkedHashSet<>(), references = new LinkedHashSet<>();
        final List<String> notes = new ArrayList<>();

        Row(String kind, String id, String source) { this.kind = kind; this.id = id; this.source = source; }

        /**
         * Same shape as the references ("pool:ns:x"), so a reference can be looked up directly in
         * scan.rows.
         */
        String key() { return kind + ":" + id; }

        /**
         * Null and invalid ids are ignored, so callers can pass optional JSON fields directly.
         */
        void ref(String prefix, String id) { if (validId(id)) references.add(prefix + id); }

        void detail(String key, String value) { if (value != null) details.put(key, value); }
    }
}
