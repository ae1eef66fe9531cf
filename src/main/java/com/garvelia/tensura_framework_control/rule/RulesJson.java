/*
 * Decodes JSON rule documents into a Rules value, which is always built with schema 3. decode is
 * the strict path: schema and revision are required, legacy schemas 1 and 2 pass only when
 * allowed, and the top-level fields are limited to those the stated schema had. Sections an older
 * schema lacks become empty maps. decodeDisk is lenient: schema and revision have defaults, every
 * section is optional, and policy rows may omit id lists. Both paths share numbers, policies and
 * ids, which throw IllegalArgumentException on any malformed key, value or list.
 */
package com.garvelia.tensura_framework_control.rule;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garvelia.tensura_framework_control.network.ProtocolJson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Canonical rules v1-v3 decoding; v1 and v2 are migrated to v3. */
public final class RulesJson {
    /**
     * Every top-level key schema 3 allows; decodeDisk checks against this set whatever schema the
     * file states.
     */
    private static final Set<String> FIELDS = Set.of("schema", "revision", "entries", "raceSkills", "mobSkills");
    /**
     * The only keys a policy row may carry; each maps to one id list of RaceSkillPolicy.
     */
    private static final Set<String> POLICY_FIELDS = Set.of("intrinsicAdd", "intrinsicRemove", "learnableAdd", "learnableRemove");

    private RulesJson() {}

    public static Rules decode(JsonObject json, boolean allowLegacy) {
        long schema = ProtocolJson.integer(json, "schema"), revision = ProtocolJson.integer(json, "revision");
        // && binds tighter than ||, so the last test reads "legacy not allowed and schema is not
        // 3". For example, schema 2 with revision 5 fails when allowLegacy is false and passes
        // when it is true.
        if (revision < 0L || schema < 1L || schema > 3L || !allowLegacy && schema != 3L) throw new IllegalArgumentException("Unsupported rules schema/revision");
        // Each older schema admits only the sections it had, so a schema 1 document that carries
        // raceSkills fails the fields check below instead of being read.
        Set<String> allowed = switch ((int) schema) {case 1 -> Set.of("schema", "revision", "entries"); case 2 -> Set.of("schema", "revision", "entries", "raceSkills");
            default -> FIELDS;};
        ProtocolJson.fields(json, allowed);
        // entries is required by every schema, raceSkills from schema 2 and mobSkills from schema
        // 3. Policies are read non-partial here, so every row must list all four id arrays.
        return new Rules(3, revision, numbers(object(json, "entries")),
                schema >= 2L ? policies(object(json, "raceSkills"), false, false) : Map.of(), schema >= 3L ? policies(object(json, "mobSkills"), true, false) : Map.of());
    }

    public static Rules decodeDisk(JsonObject json) {
        // Fields are checked first against the full v3 set, so a file whose stated schema is older
        // may still carry the later sections.
        ProtocolJson.fields(json, FIELDS);
        // A missing schema counts as 3 and a missing revision as 0.
        long schema = json.has("schema") ? ProtocolJson.integer(json, "schema") : 3L;
        long revision = json.has("revision") ? ProtocolJson.integer(json, "revision") : 0L;
        if (schema < 1L || schema > 3L || revision < 0L) throw new IllegalArgumentException("Unsupported rules schema/revision");
        // Absent sections become empty objects, and policies run partial, so a row may omit any of
        // its four lists.
        return new Rules(3, revision, numbers(optionalObject(json, "entries")),
                policies(optionalObject(json, "raceSkills"), false, true), policies(optionalObject(json, "mobSkills"), true, true));
    }

    /**
     * Builds a sorted map from entry key to a sorted map of field name to number. A key needs a
     * skill, race or mob prefix and two further colon-separated lowercase segments, and must be at
     * most 256 characters: "mob:minecraft:zombie" passes, "Mob:x:y" and "mob:x" throw.
     */
    private static Map<String, Map<String, Double>> numbers(JsonObject entries) {
        Map<String, Map<String, Double>> numbers = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            if (!entry.getKey().matches("(?:skill|race|mob):[a-z0-9_.-]+:[a-z0-9_./-]+") || entry.getKey().length() > 256 || !entry.getValue().isJsonObject())
                throw new IllegalArgumentException("Invalid rule entry");
            Map<String, Double> values = new TreeMap<>();
            JsonObject row = entry.getValue().getAsJsonObject();
            for (String key : row.keySet()) {
                // Field names must be non-blank, at most 256 characters, and use only lowercase
                // letters, digits and _ . / : -; values are read through ProtocolJson.finite.
                if (key.isBlank() || key.length() > 256 || !key.matches("[a-z0-9_./:-]+")) throw new IllegalArgumentException("Invalid rule field");
                values.put(key, ProtocolJson.finite(row, key));
            }
            numbers.put(entry.getKey(), values);
        }
        return numbers;
    }

    /**
     * mobs chooses which key validator runs on each row key; partial lets rows omit id lists.
     */
    private static Map<String, RaceSkillPolicy> policies(JsonObject rows, boolean mobs, boolean partial) {
        Map<String, RaceSkillPolicy> result = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : rows.entrySet()) {
            // The returned value is discarded, so each key is stored exactly as it appears in the
            // JSON.
            if (mobs) Rules.mobKey(entry.getKey());
            else RaceSkillPolicy.raceKey(entry.getKey());
            if (!entry.getValue().isJsonObject()) throw new IllegalArgumentException("Invalid skill policy");
            JsonObject row = entry.getValue().getAsJsonObject();
            ProtocolJson.fields(row, POLICY_FIELDS);
            result.put(entry.getKey(), new RaceSkillPolicy(policyIds(row, "intrinsicAdd", partial), policyIds(row, "intrinsicRemove", partial),
                    policyIds(row, "learnableAdd", partial), policyIds(row, "learnableRemove", partial)));
        }
        return result;
    }

    private static List<String> policyIds(JsonObject row, String key, boolean partial) {
        // Only on the partial path does an absent list become empty: a disk row
        // {"intrinsicAdd":["a"]} gives one filled list and three empty ones. Otherwise ids throws
        // on the missing key.
        return partial && !row.has(key) ? List.of() : ids(row, key);
    }

    /**
     * Requires an array of at most 1024 strings, passes each through RaceSkillPolicy.id, and
     * returns them in input order as an unmodifiable list.
     */
    public static List<String> ids(JsonObject json, String key) {
        if (!json.has(key) || !json.get(key).isJsonArray() || json.getAsJsonArray(key).size() > 1024)
            throw new IllegalArgumentException("Invalid skill ID list");
        List<String> result = new ArrayList<>(); Set<String> unique = new HashSet<>();
        for (JsonElement element : json.getAsJsonArray(key)) {
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) throw new IllegalArgumentException("Invalid skill ID");
            String value = RaceSkillPolicy.id(element.getAsString());
            // Uniqueness is tested on the value RaceSkillPolicy.id returns, not the raw string, so
            // two spellings that map to the same id count as a duplicate.
            if (!unique.add(value)) throw new IllegalArgumentException("Duplicate skill ID");
            result.add(value);
        }
        return List.copyOf(result);
    }
    /**
     * Only absence yields an empty object; a present key that holds a non-object still throws in
     * object.
     */
    private static JsonObject optionalObject(JsonObject json, String key) { return json.has(key) ? object(json, key) : new JsonObject(); }
    /**
     * The exception message names the offending key, such as "Invalid rules entries".
     */
    private static JsonObject object(JsonObject json, String key) { if (!json.has(key) || !json.get(key).isJsonObject()) throw new IllegalArgumentException("Invalid rules " + key); return json.getAsJsonObject(key); }
}
