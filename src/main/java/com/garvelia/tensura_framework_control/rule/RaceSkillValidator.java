/*
 * Validates each roster in a rules map. It checks the key prefix, that no skill is both added and
 * removed within a kind, that the owner and skills are still registered, that a catalog row exists
 * when a catalog is given, and that removals occur only where that row allows them. An entry
 * failing the registry or catalog checks is either rejected or, when tolerated, warned about and
 * kept without the removal checks.
 */
package com.garvelia.tensura_framework_control.rule;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/** Checks the race skill rosters of rules against the registries and, where given, the catalog rows. */
public final class RaceSkillValidator {
    private RaceSkillValidator() {}

    public static boolean registeredRace(String raceId) {
        ResourceLocation id = ResourceLocation.tryParse(raceId);
        return id != null && RaceAPI.getRaceRegistry().get(id) != null;
    }

    public static boolean registeredSkill(String skillId) { return skill(skillId) != null; }

    /**
     * An unregistered id yields null, which is never an instance, so it is never learnable.
     */
    public static boolean learnableSkill(String skillId) { return skill(skillId) instanceof TensuraSkill; }

    public static void validate(Rules rules, boolean tolerateInactive) {
        validate(rules.raceSkills(), "race:", RaceSkillValidator::registeredRace, null, tolerateInactive);
    }

    public static void validate(Rules rules, List<CatalogEntry> catalog, boolean tolerateInactive) {
        validate(rules.raceSkills(), "race:", RaceSkillValidator::registeredRace, catalog, tolerateInactive);
    }

    /** An exactly registered skill: the registry entry at the id reports that id as its own name and key. */
    static ManasSkill skill(String skillId) {
        ResourceLocation id = skillId == null ? null : ResourceLocation.tryParse(skillId);
        ManasSkill skill = id == null ? null : SkillAPI.getSkillRegistry().get(id);
        return skill == null || !id.equals(skill.getRegistryName()) || !id.equals(SkillAPI.getSkillRegistry().getId(skill)) ? null : skill;
    }

    static void validate(Map<String, RaceSkillPolicy> policies, String prefix, Predicate<String> registered, List<CatalogEntry> catalog,
                         boolean tolerateInactive) {
        policies.forEach((key, policy) -> {
            if (!key.startsWith(prefix)) throw new IllegalArgumentException("Invalid skill roster key: " + key);
            // This overlap check stays strict even with tolerateInactive, because it does not
            // depend on the registries.
            if (policy.intrinsicAdd().stream().anyMatch(policy.intrinsicRemove()::contains)
                    || policy.learnableAdd().stream().anyMatch(policy.learnableRemove()::contains))
                throw new IllegalArgumentException("Skill both added and removed: " + key);
            // Without a catalog the row stays null, which both satisfies the row requirement and
            // skips the removal checks further down.
            CatalogEntry row = catalog == null ? null : catalog.stream().filter(entry -> entry.key().equals(key)).findFirst().orElse(null);
            // Learnable entries must be a TensuraSkill, while intrinsic entries need only exact
            // registration.
            boolean known = registered.test(key.substring(prefix.length())) && (catalog == null || row != null)
                    && policy.intrinsicAdd().stream().allMatch(RaceSkillValidator::registeredSkill)
                    && policy.intrinsicRemove().stream().allMatch(RaceSkillValidator::registeredSkill)
                    && policy.learnableAdd().stream().allMatch(RaceSkillValidator::learnableSkill)
                    && policy.learnableRemove().stream().allMatch(RaceSkillValidator::learnableSkill);
            if (!known) {
                if (!tolerateInactive) throw new IllegalArgumentException("Unknown skill roster entry or skill: " + key);
                // The warning is keyed by the roster key, and the return skips the removal checks
                // for a roster that is retained without applying.
                FrameworkControl.warnOnce("inactive-roster:" + key, new IllegalArgumentException("Not registered; retained without applying"));
                return;
            }
            CatalogEntry.RaceSkillOptions options = row == null ? null : row.raceSkillOptions();
            // A row without options counts as supporting neither kind of removal, and an entry
            // with only additions passes whatever the options say.
            if (row != null && (!policy.intrinsicRemove().isEmpty() && (options == null || !options.intrinsicRemovalSupported())
                    || !policy.learnableRemove().isEmpty() && (options == null || !options.learnableRemovalSupported())))
                throw new IllegalArgumentException("Native skill removal is unsupported: " + key);
        });
    }
}
