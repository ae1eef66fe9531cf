/*
 * Holds the four roster lists as validated immutable copies: the compact constructor runs every
 * list through ids. raceKey and id are the shared format checks used by the edit and validation
 * code.
 */
package com.garvelia.tensura_framework_control.rule;

import java.util.HashSet;
import java.util.List;

/** Future-grant roster of a race or a mob: skills added to and removed from its intrinsic and learnable lists. */
public record RaceSkillPolicy(List<String> intrinsicAdd, List<String> intrinsicRemove, List<String> learnableAdd, List<String> learnableRemove) {
    private static final RaceSkillPolicy EMPTY = new RaceSkillPolicy(List.of(), List.of(), List.of(), List.of());

    public RaceSkillPolicy {
        intrinsicAdd = ids(intrinsicAdd); intrinsicRemove = ids(intrinsicRemove);
        learnableAdd = ids(learnableAdd); learnableRemove = ids(learnableRemove);
    }

    public static RaceSkillPolicy empty() { return EMPTY; }

    public boolean isEmpty() { return intrinsicAdd.isEmpty() && intrinsicRemove.isEmpty() && learnableAdd.isEmpty() && learnableRemove.isEmpty(); }

    public static String raceKey(String key) {
        if (key == null || !key.startsWith("race:") || key.length() > 256) throw new IllegalArgumentException("Invalid race key");
        id(key.substring(5));
        return key;
    }

    public static String id(String id) {
        // An id is a lowercase namespace:path of at most 240 characters, so a:b/c passes while A:b
        // or a bare b fails.
        if (id == null || id.length() > 240 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("Invalid skill ID");
        return id;
    }

    private static List<String> ids(List<String> ids) {
        if (ids == null || ids.size() > 1024) throw new IllegalArgumentException("Invalid skill ID list");
        // Duplicates are found by comparing the set size with the list size after every entry has
        // passed id; a null list or one with more than 1024 entries fails before that.
        if (new HashSet<>(ids.stream().map(RaceSkillPolicy::id).toList()).size() != ids.size()) throw new IllegalArgumentException("Duplicate skill ID");
        return List.copyOf(ids);
    }
}
