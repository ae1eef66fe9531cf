/*
 * Edits mob skill rosters through the race roster code, swapping in the mob key check, the "mob:"
 * prefix and changeMobSkills, so both kinds share the same permission, revision and roster rules.
 */
package com.garvelia.tensura_framework_control.rule;

import java.util.function.Predicate;

/** One include/exclude/restore step or a reset of the roster given to future fresh spawns of a mob type. */
public final class MobSkillEdits {
    private MobSkillEdits() {}

    public static void access(int permission, long revision, Rules active) { RaceSkillEdits.access(permission, revision, active); }

    public static Rules change(Rules active, int permission, long revision, String entry, String kind, String operation, String skill,
                               Predicate<String> registeredMob, Predicate<String> registeredSkill, Predicate<String> learnableSkill,
                               boolean removalSupported) {
        return RaceSkillEdits.change(active, permission, revision, Rules.mobKey(entry), "mob:", active.mobSkillPolicy(entry), kind, operation, skill,
                registeredMob, registeredSkill, learnableSkill, removalSupported, Rules::changeMobSkills);
    }

    public static Rules reset(Rules active, int permission, long revision, String entry, Predicate<String> registeredMob) {
        access(permission, revision, active);
        // Rules.mobKey runs before the registry test, and stripping the prefix gives the predicate
        // a bare entity id; the reset then passes null to changeMobSkills in place of a policy.
        if (!registeredMob.test(Rules.mobKey(entry).substring("mob:".length()))) throw new IllegalArgumentException("Unknown mob registry ID");
        return active.changeMobSkills(entry, null);
    }
}
