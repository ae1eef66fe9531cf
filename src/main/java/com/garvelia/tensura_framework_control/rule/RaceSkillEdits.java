/*
 * Turns a single roster edit request into new Rules. Every path first calls access, then checks
 * the owner and the skill against the supplied predicates. It finally hands a rebuilt policy to a
 * Changer, which is how the mob edits reuse this code with their own key, prefix and store method.
 */
package com.garvelia.tensura_framework_control.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** One include/exclude/restore step or a reset of a race's future skill roster, checked for permission and revision. */
public final class RaceSkillEdits {
    private RaceSkillEdits() {}

    public static void access(int permission, long revision, Rules active) {
        if (permission < 2) throw new IllegalArgumentException("tensura_framework_control.error.permission");
        // The caller's revision must match the active rules, so an edit made against an older copy
        // is refused instead of overwriting newer changes.
        if (revision != active.revision()) throw new IllegalArgumentException("tensura_framework_control.error.revision");
    }

    public static Rules change(Rules active, int permission, long revision, String entry, String kind, String operation, String skill,
                               Predicate<String> registeredRace, Predicate<String> registeredSkill, Predicate<String> learnableSkill,
                               boolean removalSupported) {
        return change(active, permission, revision, RaceSkillPolicy.raceKey(entry), "race:", active.raceSkillPolicy(entry), kind, operation, skill,
                registeredRace, registeredSkill, learnableSkill, removalSupported, Rules::changeRaceSkills);
    }

    public static Rules reset(Rules active, int permission, long revision, String entry, Predicate<String> registeredRace) {
        access(permission, revision, active);
        // raceKey rejects a malformed key before the registry sees the id with its "race:" prefix
        // stripped.
        if (!registeredRace.test(RaceSkillPolicy.raceKey(entry).substring("race:".length()))) throw new IllegalArgumentException("Unknown race registry ID");
        return active.changeRaceSkills(entry, null);
    }

    static Rules change(Rules active, int permission, long revision, String entry, String prefix, RaceSkillPolicy current, String kind,
                        String operation, String skill, Predicate<String> registeredOwner, Predicate<String> registeredSkill,
                        Predicate<String> learnableSkill, boolean removalSupported, Changer changer) {
        access(permission, revision, active);
        if (!registeredOwner.test(entry.substring(prefix.length()))) throw new IllegalArgumentException("Unknown registry ID: " + entry);
        // RaceSkillPolicy.id throws on a badly formed skill id before the registry is consulted.
        if (!registeredSkill.test(RaceSkillPolicy.id(skill))) throw new IllegalArgumentException("Unknown skill registry ID");
        boolean learnable = switch (kind) { case "intrinsic" -> false; case "learnable" -> true; default -> throw new IllegalArgumentException("Unknown skill kind"); };
        if (learnable && !learnableSkill.test(skill)) throw new IllegalArgumentException("Skill cannot be learned");
        List<String> add = new ArrayList<>(learnable ? current.learnableAdd() : current.intrinsicAdd());
        List<String> remove = new ArrayList<>(learnable ? current.learnableRemove() : current.intrinsicRemove());
        // Taking the skill out of both lists first makes each operation leave it in at most one:
        // excluding a:x when learnableAdd is [a:x] gives add [] and remove [a:x], and restore
        // leaves it in neither.
        add.remove(skill);
        remove.remove(skill);
        switch (operation) {
            case "include" -> add.add(skill);
            case "exclude" -> {
                if (!removalSupported) throw new IllegalArgumentException("Native skill removal is unsupported");
                remove.add(skill);
            }
            case "restore" -> {}
            default -> throw new IllegalArgumentException("Unknown skill roster operation");
        }
        // Only the two lists of the chosen kind are replaced; the other pair is carried over from
        // the current policy.
        RaceSkillPolicy next = learnable ? new RaceSkillPolicy(current.intrinsicAdd(), current.intrinsicRemove(), add, remove)
                : new RaceSkillPolicy(add, remove, current.learnableAdd(), current.learnableRemove());
        return changer.apply(active, entry, next);
    }

    interface Changer { Rules apply(Rules rules, String key, RaceSkillPolicy policy); }
}
