/*
 * Builds sorted lists of the skills that a race or a mob's existence data declares, for display in
 * the catalog. For races it looks up getIntrinsicSkills and getIntrinsicLearnable by reflection
 * and passes them to DeclaredSkillReferences.read, which reports values that collect turns into
 * skills. The configured RaceSkillPolicy then removes ids from, and adds ids to, each source. For
 * mobs it reads the fixed and random ability ids straight from the existence data. Every candidate
 * passes through add, which keeps only skills whose registry id maps back to the same instance,
 * and which keys a TreeMap by that id so output is sorted and repeated sources are merged.
 */
package com.garvelia.tensura_framework_control.catalog;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.RaceSkillHooks;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import dev.architectury.registry.registries.RegistrySupplier;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.data.existence.EntityExistenceData;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/** Bounded discovery of skills declared by races and mob existence data. */
public final class RelatedSkills {
    public record Result(List<CatalogEntry.RelatedSkill> skills, String note) {
        public Result {
            // The note is a translation key that ClientCatalogDisplay.relatedNote resolves on the
            // client.
            skills = List.copyOf(skills);
        }
    }

    private RelatedSkills() {
    }

    /**
     * Uses an empty policy, so the result holds only what the race itself declares.
     */
    public static Result race(ManasRace race) {
        return race(race, RaceSkillPolicy.empty());
    }

    /**
     * Each declaration method is collected into its own map first, so the policy's removal list
     * for that method only touches that method's ids before they are merged into the combined
     * result. A race without the method is skipped quietly. Any other failure is warned about and
     * the loop still goes on to the next method and to the policy additions.
     */
    public static Result race(ManasRace race, RaceSkillPolicy policy) {
        Map<String, CatalogEntry.RelatedSkill> related = new TreeMap<>();
        for (String method : List.of("getIntrinsicSkills", "getIntrinsicLearnable")) {
            String source = method.equals("getIntrinsicSkills") ? "race_intrinsic" : "race_learnable";
            Map<String, CatalogEntry.RelatedSkill> declared = new TreeMap<>();
            try {
                // getMethod finds only public methods, inherited ones included, and the parameter
                // types must match exactly.
                Method entry = race.getClass().getMethod(method, ManasRaceInstance.class, LivingEntity.class);
                // The field predicate admits skill, supplier and config fields, plus collection
                // fields whose declaring class is the race's class or one of its supertypes.
                // Config types are resolved through ConfigRegistry, and any other type maps to
                // null.
                DeclaredSkillReferences.read(
                        race.getClass(),
                        entry,
                        (value, declaration) -> collect(declared, value, source, declaration),
                        type -> ManasConfig.class.isAssignableFrom(type)
                                ? ConfigRegistry.getConfig(type.asSubclass(ManasConfig.class))
                                : null,
                        field -> ManasSkill.class.isAssignableFrom(field.getType())
                                || RegistrySupplier.class.isAssignableFrom(field.getType())
                                || ManasConfig.class.isAssignableFrom(field.getType())
                                || ManasSubConfig.class.isAssignableFrom(field.getType())
                                || (field.getDeclaringClass().isAssignableFrom(race.getClass())
                                && Collection.class.isAssignableFrom(field.getType())),
                        value -> value instanceof ManasConfig || value instanceof ManasSubConfig,
                        RelatedSkills::optionalField);
            } catch (NoSuchMethodException ignored) {
                // The race has no such method; nothing to inspect.
            } catch (Exception | LinkageError failure) {
                // The key includes the race and the method name, so each failing pair has its own
                // warning key.
                FrameworkControl.warnOnce(
                        "race-associations:" + race.getRegistryName() + ":" + method,
                        new IllegalStateException("Cannot inspect skill declarations", failure));
            }
            // Removal ids are compared against map keys, which add builds from registry ids in
            // full "namespace:path" form, so policy ids must use that same form to match.
            List<String> removed = method.equals("getIntrinsicSkills") ? policy.intrinsicRemove() : policy.learnableRemove();
            List<String> added = method.equals("getIntrinsicSkills") ? policy.intrinsicAdd() : policy.learnableAdd();
            removed.forEach(declared::remove);
            for (CatalogEntry.RelatedSkill entry : declared.values()) {
                // Declared entries keep the conditional flag and description that collect gave
                // them; add runs its registry checks again here.
                add(related, SkillAPI.getSkillRegistry().get(ResourceLocation.parse(entry.id())),
                        source, entry.conditional(), entry.description());
            }
            // Policy ids are parsed outside the try, so a malformed id throws out of this method.
            // An id that does not resolve through registeredSkill yields null, and add drops it.
            for (String id : added) {
                add(related, registeredSkill(ResourceLocation.parse(id)), source, false,
                        "Configured for future race grants; existing players and skills are unchanged until a race event");
            }
        }
        return new Result(new ArrayList<>(related.values()), "tensura_framework_control.related.race_declarations_note");
    }

    /** Returns the declared choices, without config-added options. */
    public static CatalogEntry.RaceSkillOptions raceOptions(ManasRace race) {
        // Neither list applies the policy. The two flags come from RaceSkillHooks and are passed
        // through without change.
        return new CatalogEntry.RaceSkillOptions(
                declaredIds(race, "getIntrinsicSkills", "race_intrinsic"),
                declaredIds(race, "getIntrinsicLearnable", "race_learnable"),
                RaceSkillHooks.intrinsicRemovalSupported(race),
                RaceSkillHooks.learnableRemovalSupported(race));
    }

    /**
     * Walks the declarations the same way race does but without a policy. Skills under the
     * learnable source are still filtered by add to TensuraSkill instances.
     */
    private static List<String> declaredIds(ManasRace race, String method, String source) {
        Map<String, CatalogEntry.RelatedSkill> related = new TreeMap<>();
        try {
            Method entry = race.getClass().getMethod(method, ManasRaceInstance.class, LivingEntity.class);
            DeclaredSkillReferences.read(
                    race.getClass(),
                    entry,
                    (value, declaration) -> collect(related, value, source, declaration),
                    type -> ManasConfig.class.isAssignableFrom(type)
                            ? ConfigRegistry.getConfig(type.asSubclass(ManasConfig.class))
                            : null,
                    field -> ManasSkill.class.isAssignableFrom(field.getType())
                            || RegistrySupplier.class.isAssignableFrom(field.getType())
                            || ManasConfig.class.isAssignableFrom(field.getType())
                            || ManasSubConfig.class.isAssignableFrom(field.getType())
                            || (field.getDeclaringClass().isAssignableFrom(race.getClass())
                            && Collection.class.isAssignableFrom(field.getType())),
                    value -> value instanceof ManasConfig || value instanceof ManasSubConfig,
                    RelatedSkills::optionalField);
        } catch (NoSuchMethodException ignored) {
            // No declaration source for this method.
        } catch (Exception | LinkageError failure) {
            FrameworkControl.warnOnce(
                    "race-options:" + race.getRegistryName() + ":" + method,
                    new IllegalStateException("Cannot inspect native skill declarations", failure));
        }
        // The keys come from a TreeMap, so the ids are returned sorted.
        return List.copyOf(related.keySet());
    }

    /**
     * Suppliers are unwrapped first, so a supplier of a skill or of an iterable is handled like
     * the value it holds. Skills found directly or inside an iterable are marked conditional.
     * Values of any other type are ignored.
     */
    private static void collect(
            Map<String, CatalogEntry.RelatedSkill> related,
            Object value,
            String source,
            String description) {
        if (value instanceof RegistrySupplier<?> supplier) {
            value = supplier.get();
        }
        if (value instanceof ManasSkill skill) {
            add(related, skill, source, true, description);
        } else if (value instanceof Iterable<?> values) {
            int count = 0;
            for (Object item : values) {
                // Items 1 to 1024 are processed; the 1025th ends the scan and drops everything
                // after it.
                if (++count > 1024) {
                    return;
                }
                if (item instanceof ManasSkill listedSkill) {
                    add(related, listedSkill, source, true, description);
                } else if (item instanceof String text) {
                    // Strings that are not valid resource locations are skipped instead of
                    // throwing, and parsed ids must still pass registeredSkill.
                    ResourceLocation id = ResourceLocation.tryParse(text);
                    if (id != null) {
                        add(related, registeredSkill(id), source, true, description);
                    }
                }
            }
        }
    }

    /** Resolves an optional static skill declaration against the skill registry. */
    private static DeclaredSkillReferences.StaticRead optionalField(
            Class<?> referrer,
            DeclaredSkillReferences.StaticField field) {
        return OptionalSkillDeclarations.resolve(
                referrer,
                field,
                id -> {
                    // An unknown id gives null. Otherwise both the skill's own registry name and
                    // the registry's key for it are reported, each possibly null, so resolve can
                    // compare them.
                    ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
                    if (skill == null) {
                        return null;
                    }
                    ResourceLocation nativeId = skill.getRegistryName();
                    ResourceLocation registryId = SkillAPI.getSkillRegistry().getId(skill);
                    return new OptionalSkillDeclarations.Registered(
                            nativeId == null ? null : nativeId.toString(),
                            registryId == null ? null : registryId.toString(),
                            skill);
                },
                reason -> FrameworkControl.warnOnce(
                        "optional-race-declaration:" + field.owner() + ":" + field.name(),
                        new IllegalStateException(reason)));
    }

    public static Result mob(EntityExistenceData data) {
        return mob(data, RaceSkillPolicy.empty());
    }

    /**
     * Fixed abilities are unconditional with an empty description, while random ones are
     * conditional and carry "chance=<value>", which ClientCatalogDisplay parses. The policy's
     * intrinsic removals filter both lists by the string form of the id.
     */
    public static Result mob(EntityExistenceData data, RaceSkillPolicy policy) {
        Map<String, CatalogEntry.RelatedSkill> related = new TreeMap<>();
        if (data != null) {
            // Fixed abilities are added before random ones. A skill in both lists therefore keeps
            // source mob_abilities, gets "mob_random:chance=0.5" appended to its description, and
            // becomes unconditional, because false && true is false.
            data.abilities().ifPresent(ids -> ids.stream()
                    .filter(abilityId -> !policy.intrinsicRemove().contains(abilityId.toString()))
                    .forEach(abilityId -> add(related, registeredSkill(abilityId), "mob_abilities", false, "")));
            data.abilitiesRandom().ifPresent(candidates -> candidates.forEach((abilityId, chance) -> {
                if (!policy.intrinsicRemove().contains(abilityId.toString())) {
                    add(related, registeredSkill(abilityId), "mob_random", true, "chance=" + chance);
                }
            }));
        }
        for (String id : policy.intrinsicAdd()) {
            add(related, registeredSkill(ResourceLocation.parse(id)), "mob_abilities", false,
                    "Configured for subsequently newly spawned entities; existing and NBT-loaded entities are unchanged");
        }
        for (String id : policy.learnableAdd()) {
            add(related, registeredSkill(ResourceLocation.parse(id)), "mob_learnable", false,
                    "Configured negative learning-stage instance for subsequently newly spawned entities");
        }
        // The contextual note is chosen only when there is no existence data and the policy is
        // empty; any policy content switches it to the initialization note.
        String note = data == null && policy.isEmpty() ? "tensura_framework_control.related.mob_contextual_note"
                : "tensura_framework_control.related.mob_initialization_note";
        return new Result(new ArrayList<>(related.values()), note);
    }

    /** Lists the registered skills named by the mob's fixed and random abilities. */
    public static CatalogEntry.RaceSkillOptions mobOptions(EntityExistenceData data) {
        // The policy is not applied here, no learnable options are listed, and both removal flags
        // are always true.
        Set<String> intrinsic = new TreeSet<>();
        if (data != null) {
            data.abilities().ifPresent(ids -> ids.forEach(id -> {
                if (registeredSkill(id) != null) {
                    intrinsic.add(id.toString());
                }
            }));
            data.abilitiesRandom().ifPresent(ids -> ids.keySet().forEach(id -> {
                if (registeredSkill(id) != null) {
                    intrinsic.add(id.toString());
                }
            }));
        }
        return new CatalogEntry.RaceSkillOptions(List.copyOf(intrinsic), List.of(), true, true);
    }

    /**
     * Returns the skill only when the registry entry for id has that same id as its own registry
     * name and as its registry key. For example, if the entry at a:x reports a:y as its name, the
     * result is null.
     */
    private static ManasSkill registeredSkill(ResourceLocation id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
        return skill == null
                || !id.equals(skill.getRegistryName())
                || !id.equals(SkillAPI.getSkillRegistry().getId(skill))
                ? null
                : skill;
    }

    private static void add(Map<String, CatalogEntry.RelatedSkill> related, ManasSkill skill,
                            String source, boolean conditional, String description) {
        // Learnable sources accept only TensuraSkill. Once the map holds 1024 entries, every later
        // call returns here, including calls that would only have merged into an existing entry.
        if (skill == null || ((source.equals("race_learnable") || source.equals("mob_learnable"))
                && !(skill instanceof TensuraSkill)) || related.size() >= 1024) {
            return;
        }
        ResourceLocation registered = SkillAPI.getSkillRegistry().getId(skill);
        // The reverse lookup must give back the very same instance, otherwise the skill is not
        // listed.
        if (registered == null || SkillAPI.getSkillRegistry().get(registered) != skill) {
            return;
        }
        String id = registered.toString();
        CatalogEntry.RelatedSkill existing = related.get(id);
        if (existing == null) {
            related.put(id, new CatalogEntry.RelatedSkill(id, source, conditional, description));
        } else {
            // For the same source only the new description is appended; for a different source
            // "source:description" is appended, or the bare source name if the description is
            // empty. Text already contained in the description is not added again, and entries are
            // joined with "; ".
            String merged = existing.description();
            String addition = existing.source().equals(source)
                    ? description : source + (description.isEmpty() ? "" : ":" + description);
            if (!addition.isEmpty() && !merged.contains(addition)) {
                merged += (merged.isEmpty() ? "" : "; ") + addition;
            }
            // Merged descriptions are cut to 512 characters. The first source is kept, and the
            // entry stays conditional only if every contribution was conditional.
            if (merged.length() > 512) {
                merged = merged.substring(0, 512);
            }
            related.put(id, new CatalogEntry.RelatedSkill(id, existing.source(),
                    existing.conditional() && conditional, merged));
        }
    }
}
