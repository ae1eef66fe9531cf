/*
 * Holds an immutable, sorted snapshot of a world's rules: a numeric value per entry and property,
 * plus race and mob skill policies keyed by string. Every change method builds a new Rules with
 * schema 3 and the revision raised by one, and leaves the receiver untouched. The compact
 * constructor copies each map into an unmodifiable TreeMap, so keys come out in stable sorted
 * order and later changes to the caller's maps have no effect. An entry whose last property is
 * removed is dropped, and a null or empty policy removes its key.
 */
package com.garvelia.tensura_framework_control.rule;

import java.util.Map;
import java.util.TreeMap;

/** Schema 3 rules of a world: numeric fields per catalog entry plus the race and mob skill rosters. Every change makes a new revision. */
public record Rules(int schema, long revision, Map<String, Map<String, Double>> entries, Map<String, RaceSkillPolicy> raceSkills, Map<String, RaceSkillPolicy> mobSkills) {
    public Rules {
        Map<String, Map<String, Double>> frozen = new TreeMap<>();
        // Inner rows are copied and frozen as well, so no property map reached through entries can
        // be changed.
        entries.forEach((key, row) -> frozen.put(key, java.util.Collections.unmodifiableMap(new TreeMap<>(row))));
        entries = java.util.Collections.unmodifiableMap(frozen);
        raceSkills = java.util.Collections.unmodifiableMap(new TreeMap<>(raceSkills));
        mobSkills = java.util.Collections.unmodifiableMap(new TreeMap<>(mobSkills));
    }

    /**
     * Four-argument form for callers that have no mob skills; the mob roster starts empty.
     */
    public Rules(int schema, long revision, Map<String, Map<String, Double>> entries, Map<String, RaceSkillPolicy> raceSkills) {
        this(schema, revision, entries, raceSkills, Map.of());
    }

    public static Rules empty() { return new Rules(3, 0, Map.of(), Map.of(), Map.of()); }

    public Double get(String entry, String property) {
        Map<String, Double> row = entries.get(entry);
        return row == null ? null : row.get(property);
    }

    public double value(String entry, String property, double fallback) {
        Double value = get(entry, property);
        return value == null ? fallback : value;
    }

    /**
     * Example: at revision 5, where entry "a" holds only "x", change("a", "x", null) empties that
     * row, so "a" is removed and the result has revision 6.
     */
    public Rules change(String entry, String property, Double value) {
        Map<String, Map<String, Double>> next = new TreeMap<>(entries);
        Map<String, Double> row = new TreeMap<>(entries.getOrDefault(entry, Map.of()));
        if (value == null) row.remove(property); else row.put(property, value);
        if (row.isEmpty()) next.remove(entry); else next.put(entry, row);
        return new Rules(3, revision + 1, next, raceSkills, mobSkills);
    }

    public Rules changeRaceSkills(String raceKey, RaceSkillPolicy policy) {
        // The race key passes through RaceSkillPolicy.raceKey before it is used as the map key.
        return new Rules(3, revision + 1, entries, changed(raceSkills, RaceSkillPolicy.raceKey(raceKey), policy), mobSkills);
    }

    public Rules changeMobSkills(String mobKey, RaceSkillPolicy policy) {
        return new Rules(3, revision + 1, entries, raceSkills, changed(mobSkills, mobKey(mobKey), policy));
    }

    public RaceSkillPolicy raceSkillPolicy(String key) { return raceSkills.getOrDefault(key, RaceSkillPolicy.empty()); }

    public RaceSkillPolicy mobSkillPolicy(String key) { return mobSkills.getOrDefault(key, RaceSkillPolicy.empty()); }

    /**
     * Accepts only keys that start with "mob:" and are at most 256 characters long. The rest of
     * the key goes to RaceSkillPolicy.id only for its check; its result is discarded, and the key
     * is returned unchanged.
     */
    public static String mobKey(String key) {
        if (key == null || !key.startsWith("mob:") || key.length() > 256) throw new IllegalArgumentException("Invalid mob key");
        RaceSkillPolicy.id(key.substring(4));
        return key;
    }

    private static Map<String, RaceSkillPolicy> changed(Map<String, RaceSkillPolicy> policies, String key, RaceSkillPolicy policy) {
        Map<String, RaceSkillPolicy> next = new TreeMap<>(policies);
        // An empty policy is removed rather than stored, so a lookup returns
        // RaceSkillPolicy.empty() whether the key was never set or was cleared.
        if (policy == null || policy.isEmpty()) next.remove(key); else next.put(key, policy);
        return next;
    }
}
