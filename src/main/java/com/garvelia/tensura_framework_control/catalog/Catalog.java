/*
 * Builds the list of editable catalog rows for skills, races and mobs, then checks proposed rule
 * sets against those rows. `build` walks the skill registry, the race registry and the entity type
 * registry in that order. For each entry it makes a `CatalogEntry` whose fields combine live game
 * values with any `Rules` overrides. Server builds also read observed values from `FrameworkHooks`
 * and `SkillEnergyHooks`. They also record each race's first-seen attributes and EP ranges in two
 * static maps, which `validate` later prefers over live values. `clear` drops those records so the
 * next server build captures them again.
 */
package com.garvelia.tensura_framework_control.catalog;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.SkillEnergyHooks;
import com.garvelia.tensura_framework_control.framework.SkillLearningSupport;
import com.garvelia.tensura_framework_control.rule.MobSkillValidator;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;
import com.garvelia.tensura_framework_control.rule.RaceSkillValidator;
import com.garvelia.tensura_framework_control.rule.Rules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.config.ability.AbilityConfig;
import io.github.manasmods.tensura.data.existence.EntityExistenceData;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

public final class Catalog {
    /**
     * Per-race attribute modifier maps, keyed by race id. Only server builds fill this, once per
     * id via `computeIfAbsent`, so later builds keep showing the first-seen amounts even if the
     * race's modifiers change afterwards.
     */
    private static final Map<String, Map<Holder<Attribute>, ManasRace.AttributeTemplate>> ORIGINAL_RACE_ATTRIBUTES = new HashMap<>();
    /**
     * Keys have the form `race:<id>/aura_min` and so on. `putIfAbsent` keeps the first value seen,
     * and `effective` reads these before falling back to field text.
     */
    private static final Map<String, Double> ORIGINAL_RANGES = new HashMap<>();

    private Catalog() {
    }

    /**
     * After this, the next server build captures whatever the races currently return.
     */
    public static void clear() {
        ORIGINAL_RACE_ATTRIBUTES.clear();
        ORIGINAL_RANGES.clear();
    }

    /**
     * The number is stored as text from `Double.toString`, so a whole value still reads like
     * `100.0`. `effective` turns it back with `Double.parseDouble`.
     */
    private static CatalogEntry.Field numeric(String key, String label, double value, String unit, boolean editable, double min, double max, boolean whole) {
        return new CatalogEntry.Field(key, label, Double.toString(value), unit, editable, min, max, whole);
    }

    /**
     * Rows built this way have no related skills and an empty note.
     */
    private static CatalogEntry row(String kind, String id, Component name, String category, List<CatalogEntry.Field> fields) {
        return row(kind, id, name, category, fields, new RelatedSkills.Result(List.of(), ""));
    }

    /**
     * Race and mob rows always get an empty options object; every other kind gets `null`.
     */
    private static CatalogEntry row(String kind, String id, Component name, String category, List<CatalogEntry.Field> fields, RelatedSkills.Result related) {
        return row(kind, id, name, category, fields, related,
                kind.equals("race") || kind.equals("mob") ? new CatalogEntry.RaceSkillOptions(List.of(), List.of(), false, false) : null);
    }

    /**
     * The label is the translation key when the name is translatable, otherwise the literal text,
     * and the flag records which one it is. The namespace is the id text before the first colon,
     * so `a:b` gives `a`, and the row key is the kind, a colon, then the id.
     */
    private static CatalogEntry row(String kind, String id, Component name, String category, List<CatalogEntry.Field> fields, RelatedSkills.Result related, CatalogEntry.RaceSkillOptions options) {
        boolean translatable = name.getContents() instanceof TranslatableContents;
        String label = translatable
                ? ((TranslatableContents) name.getContents()).getKey()
                : name.getString();
        return new CatalogEntry(kind + ":" + id, kind, id, label,
                translatable, id.split(":", 2)[0], category, fields, related.skills(), related.note(), options);
    }

    /**
     * A `null` server yields `null` registries, so mob base EP reads "contextual" and mob related
     * skills see no existence data.
     */
    public static List<CatalogEntry> build(net.minecraft.server.MinecraftServer server) {
        return build(server == null ? null : server.registryAccess(), FrameworkControl.rules(), true);
    }

    public static List<CatalogEntry> buildWithRules(net.minecraft.server.MinecraftServer server, Rules rules) {
        return build(server == null ? null : server.registryAccess(), rules, true);
    }

    /**
     * Client builds use empty rules, so every field shows defaults. They also skip observed
     * cooldowns and energy, the `ep_bonus` field and the static records.
     */
    public static List<CatalogEntry> buildClient(RegistryAccess registries) {
        return build(registries, Rules.empty(), false);
    }

    /** Builds only the selected mob and its related skills. */
    public static List<CatalogEntry> buildClientMob(RegistryAccess registries, String mobId) {
        // Mob ids missing from the entity registry give an empty list.
        net.minecraft.resources.ResourceLocation mob = net.minecraft.resources.ResourceLocation.parse(mobId);
        if (!net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.containsKey(mob)) return List.of();
        EntityExistenceData selected = null;
        if (registries != null) {
            var registry = registries.registry(TensuraCustomData.ENTITY_EXISTENCE);
            // Takes the first existence entry that names this mob.
            if (registry.isPresent()) for (EntityExistenceData data : registry.get()) if (data.entity().equals(mob)) { selected = data; break; }
        }
        Set<String> supported = new HashSet<>();
        // These skill ids, found with an empty policy, become the only skills the build below
        // emits. Races are skipped and only this mob's row is made.
        for (CatalogEntry.RelatedSkill related : RelatedSkills.mob(selected, RaceSkillPolicy.empty()).skills()) supported.add(related.id());
        return build(registries, Rules.empty(), false, mobId, supported);
    }

    private static List<CatalogEntry> build(RegistryAccess registries, Rules rules, boolean server) {
        return build(registries, rules, server, null, Set.of());
    }

    /**
     * When `exclusiveMob` is set, `supportedSkills` filters the skill loop, races are skipped, and
     * the mob loop keeps only that id. The result is sorted and immutable.
     */
    private static List<CatalogEntry> build(RegistryAccess registries, Rules rules, boolean server, String exclusiveMob, Set<String> supportedSkills) {
        List<CatalogEntry> entries = new ArrayList<>();
        for (ManasSkill skill : SkillAPI.getSkillRegistry()) {
            String id = SkillAPI.getSkillRegistry().getId(skill).toString();
            if (exclusiveMob != null && !supportedSkills.contains(id)) continue;
            List<CatalogEntry.Field> fields = new ArrayList<>();
            try {
                // Only server builds pass the value through `FrameworkHooks`; client builds show
                // the skill's own maximum.
                int maxMastery = server ? FrameworkHooks.maxMastery(skill, skill.getMaxMastery()) : skill.getMaxMastery();
                // Editing is offered only when `isMastered` is inherited from `ManasSkill` and
                // `getMaxMastery` comes from `ManasSkill` or `Skill`. It also needs a positive
                // maximum, so a skill with maximum 0 shows a read-only field.
                boolean checkExposed = skill.getClass().getMethod("isMastered", ManasSkillInstance.class, LivingEntity.class).getDeclaringClass() == ManasSkill.class;
                Class<?> maxOwner = skill.getClass().getMethod("getMaxMastery").getDeclaringClass();
                checkExposed &= maxOwner == ManasSkill.class || maxOwner == Skill.class;
                fields.add(numeric("mastery_required", "tensura_framework_control.field.mastery_required",
                        maxMastery, "tensura_framework_control.unit.points",
                        checkExposed && maxMastery > 0, 1, 1_000_000, true));
                // The mastery multiplier is editable only when `addMasteryPoint` is inherited from
                // `ManasSkill` or `TensuraSkill`.
                Class<?> gainOwner = skill.getClass().getMethod("addMasteryPoint", ManasSkillInstance.class, LivingEntity.class, double.class)
                        .getDeclaringClass();
                boolean gainExposed = gainOwner == ManasSkill.class || gainOwner == TensuraSkill.class;
                fields.add(numeric("mastery_multiplier", "tensura_framework_control.field.mastery_multiplier",
                        rules.value("skill:" + id, "mastery_multiplier", 1.0),
                        "tensura_framework_control.unit.multiplier", gainExposed, 0, 100, false));
                // Learning fields exist only for `TensuraSkill`. When the support check fails, a
                // placeholder from `SkillLearningCatalog` stands in, so the field key is still
                // present.
                if (skill instanceof TensuraSkill) {
                    AbilityConfig config = ConfigRegistry.getConfig(AbilityConfig.class);
                    boolean exposed = SkillLearningSupport.threshold(skill);
                    fields.add(exposed
                            ? numeric("learning_required", "tensura_framework_control.field.learning_required",
                            rules.value("skill:" + id, "learning_required", config.Learning.learningPointRequirement),
                            "tensura_framework_control.unit.points", true, 1, 1_000_000, true)
                            : SkillLearningCatalog.unsupportedThreshold(skill instanceof ResistSkill));
                    boolean gainHook = SkillLearningSupport.gain(skill);
                    fields.add(gainHook
                            ? numeric("learning_multiplier", "tensura_framework_control.field.learning_multiplier",
                            rules.value("skill:" + id, "learning_multiplier", 1.0),
                            "tensura_framework_control.unit.multiplier", true, 0, SkillEnergyCatalog.MAX_MULTIPLIER, false)
                            : SkillLearningCatalog.unsupportedGain());
                }
                ManasSkillInstance probe = skill.createDefaultInstance();
                // The mode count is clamped to 0..128. A negative count yields no cooldown fields
                // and a count of 500 yields 128.
                int modeCount = Math.min(128, Math.max(0, probe.getModes()));
                // Energy support is looked up only for `TensuraSkill`; for other skills it stays
                // `null` and all energy fields below are skipped.
                var energySupport = skill instanceof TensuraSkill tensura
                        ? SkillEnergyHooks.support(tensura) : null;
                if (energySupport != null) {
                    fields.add(new CatalogEntry.Field("energy_note",
                            "tensura_framework_control.field.energy_scope", energySupport.reason(), "", false, 0, 0, false));
                }
                for (int mode = 0; mode < modeCount; mode++) {
                    Double configured = rules.get("skill:" + id, "cd." + mode);
                    Integer observed = server ? FrameworkHooks.observed(id, mode) : null;
                    // A configured rule wins, so 12 shows as `12.0`. Otherwise an observed server
                    // value shows as `observed:40`, and with neither the text is `dynamic`. The
                    // field stays editable even when its text is not a number.
                    String value = configured != null ? configured.toString()
                            : observed == null ? "dynamic" : "observed:" + observed;
                    fields.add(new CatalogEntry.Field("cd." + mode, "tensura_framework_control.field.cooldown",
                            value, "tensura_framework_control.unit.seconds",
                            true, 0, 86_400, true));
                    // Context text only exists for server builds; the field is added only when one
                    // was recorded.
                    String context = server ? FrameworkHooks.observedContext(id, mode) : null;
                    if (context != null) {
                        fields.add(new CatalogEntry.Field("cd_context." + mode,
                                "tensura_framework_control.field.cd_context", context, "", false, 0, 0, false));
                    }
                    if (energySupport != null) {
                        SkillEnergyCatalog.add(fields, "skill:" + id, rules, mode, energySupport.supported());
                        // One read-only field is added for each channel that has a sample for this
                        // mode, named by the channel in lower case.
                        if (server) for (SkillEnergyHooks.Channel channel : SkillEnergyHooks.Channel.values()) {
                            SkillEnergyHooks.Observation sample = SkillEnergyHooks.observed(id, mode, channel);
                            if (sample != null) fields.add(new CatalogEntry.Field("energy_observed_"
                                    + channel.name().toLowerCase(Locale.ROOT) + "." + mode,
                                    "tensura_framework_control.field.energy_observed_"
                                            + channel.name().toLowerCase(Locale.ROOT), sample.context(), "", false, 0, 0, false));
                        }
                    }
                }
            } catch (Exception failure) {
                // Any failure is logged once per skill id. The row is still added below with
                // whichever fields were collected before the exception.
                FrameworkControl.warnOnce("catalog:" + id, failure);
            }
            String type = "MISC";
            // Reflection failures leave `MISC`; a `null` type becomes the text "null".
            try {
                type = Objects.toString(skill.getClass().getMethod("getType").invoke(skill));
            } catch (ReflectiveOperationException ignored) {
            }
            if (type.equals("MISC")) {
                // Walks up from the skill's class and takes the nearest ancestor named `Magic`,
                // `Battlewill` or `Art`. A subclass of `Magic` gets category `MAGIC`.
                for (Class<?> source = skill.getClass(); source != null; source = source.getSuperclass()) {
                    if (source.getSimpleName().equals("Magic")
                            || source.getSimpleName().equals("Battlewill")
                            || source.getSimpleName().equals("Art")) {
                        type = source.getSimpleName().toUpperCase(Locale.ROOT);
                        break;
                    }
                }
            }
            entries.add(row("skill", id, skill.getName(), type, fields));
        }
        for (ManasRace race : RaceAPI.getRaceRegistry()) {
            // Race rows are never built for a single-mob request.
            if (exclusiveMob != null) break;
            String id = race.getRegistryName().toString();
            // Server builds read the recorded map; client builds copy the live modifiers each
            // time.
            Map<Holder<Attribute>, ManasRace.AttributeTemplate> original = server
                    ? ORIGINAL_RACE_ATTRIBUTES.computeIfAbsent(id, ignored -> new HashMap<>(race.getAttributeModifiers()))
                    : new HashMap<>(race.getAttributeModifiers());
            List<CatalogEntry.Field> fields = new ArrayList<>();
            for (var attribute : original.entrySet()) {
                // The property is `attribute.` plus the attribute's registry key, and the rule
                // under `race:<id>` defaults to the recorded amount.
                String property = "attribute." + BuiltInRegistries.ATTRIBUTE.getKey(attribute.getKey().value());
                double copied = attribute.getValue().amount();
                String labelId = attribute.getKey().value().getDescriptionId();
                fields.add(numeric(property, labelId,
                        rules.value("race:" + id, property, copied), attribute.getValue().operation().name(),
                        true, attribute.getValue().operation() == AttributeModifier.Operation.ADD_VALUE ? -1e6 : -0.99, 1e6, false));
            }
            if (race instanceof TensuraRace tensura) {
                try {
                    // A range is editable only if its getter is inherited from `DefaultRace`, not
                    // declared by the race class itself.
                    boolean auraExposed = race.getClass().getMethod("getBaseAuraRange").getDeclaringClass() == io.github.manasmods.tensura.race.template.DefaultRace.class;
                    boolean magiculeExposed = race.getClass().getMethod("getBaseMagiculeRange").getDeclaringClass() == io.github.manasmods.tensura.race.template.DefaultRace.class;
                    var aura = tensura.getBaseAuraRange();
                    var magicule = tensura.getBaseMagiculeRange();
                    // Only the first server build records ranges. The fields below show live
                    // values without rule overrides, while `validate` checks against the recorded
                    // ones.
                    if (server) {
                        ORIGINAL_RANGES.putIfAbsent("race:" + id + "/aura_min", aura.getFirst());
                        ORIGINAL_RANGES.putIfAbsent("race:" + id + "/aura_max", aura.getSecond());
                        ORIGINAL_RANGES.putIfAbsent("race:" + id + "/magicule_min", magicule.getFirst());
                        ORIGINAL_RANGES.putIfAbsent("race:" + id + "/magicule_max", magicule.getSecond());
                    }
                    fields.add(numeric("aura_min", "tensura_framework_control.field.aura_min", aura.getFirst(), "tensura_framework_control.unit.ep", auraExposed, 0, 1_000_000_000, false));
                    fields.add(numeric("aura_max", "tensura_framework_control.field.aura_max", aura.getSecond(), "tensura_framework_control.unit.ep", auraExposed, 0, 1_000_000_000, false));
                    fields.add(numeric("magicule_min", "tensura_framework_control.field.magicule_min", magicule.getFirst(), "tensura_framework_control.unit.ep", magiculeExposed, 0, 1_000_000_000, false));
                    fields.add(numeric("magicule_max", "tensura_framework_control.field.magicule_max", magicule.getSecond(), "tensura_framework_control.unit.ep", magiculeExposed, 0, 1_000_000_000, false));
                } catch (RuntimeException | ReflectiveOperationException failure) {
                    // Range errors, including reflection failures, are logged once per race.
                    // Attribute fields and any range fields already added still appear.
                    FrameworkControl.warnOnce("race:" + id, failure);
                }
            }
            // The race's difficulty name is the category, and related skills are filtered by this
            // race's skill policy from the rules.
            entries.add(row("race", id, race.getName(), race.getDifficulty().name(), fields,
                    RelatedSkills.race(race, rules.raceSkillPolicy("race:" + id)),
                    RelatedSkills.raceOptions(race)));
        }
        Map<net.minecraft.resources.ResourceLocation, EntityExistenceData> existing = new HashMap<>();
        // If several existence entries name the same entity, the first one wins.
        if (registries != null) registries.registry(TensuraCustomData.ENTITY_EXISTENCE)
                .ifPresent(registry -> registry.forEach(data -> existing.putIfAbsent(data.entity(), data)));
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            if (exclusiveMob != null && !exclusiveMob.equals(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString())) continue;
            // Players, and entity types with no default attribute supplier, get no row.
            if (type == EntityType.PLAYER || !DefaultAttributes.hasSupplier(type)) continue;
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            List<CatalogEntry.Field> fields = new ArrayList<>();
            EntityExistenceData existence = existing.get(BuiltInRegistries.ENTITY_TYPE.getKey(type));
            // For numeric getters the two minima are added before the string join and the maxima
            // are summed in brackets. Minima 100 and 50 with maxima 200 and 300 read as 150, a
            // dash, then 500.
            String fixed = existence == null ? "contextual" : existence.minAura() + existence.minMagicule()
                    + "–" + (existence.maxAura() + existence.maxMagicule());
            fields.add(new CatalogEntry.Field("base_ep", "tensura_framework_control.field.base_ep",
                    fixed, "tensura_framework_control.unit.ep", false, 0, 0, false));
            // The EP bonus field exists only on server builds, with a default of 0.
            if (server) fields.add(numeric("ep_bonus",
                    "tensura_framework_control.field.ep_bonus",
                    rules.value("mob:" + id, "ep_bonus", 0.0),
                    "tensura_framework_control.unit.ep", true, 0, 1_000_000_000, false));
            entries.add(row("mob", id, type.getDescription(), type.getCategory().getName(), fields,
                    RelatedSkills.mob(existence, rules.mobSkillPolicy("mob:" + id)),
                    RelatedSkills.mobOptions(existence)));
        }
        // Sorting by key gives a stable order whatever order the registries iterate in.
        entries.sort(Comparator.comparing(CatalogEntry::key));
        return List.copyOf(entries);
    }

    public static void validate(Rules candidate, List<CatalogEntry> entries) {
        validate(candidate, entries, false);
    }

    /**
     * The race and mob skill validators run first, then each rule entry is matched to a row. In
     * tolerant mode, unknown entries are kept if every value is finite and non-null; otherwise
     * they are rejected.
     */
    public static void validate(Rules candidate, List<CatalogEntry> entries, boolean tolerateInactive) {
        RaceSkillValidator.validate(candidate, entries, tolerateInactive);
        MobSkillValidator.validate(candidate, entries, tolerateInactive);
        Map<String, CatalogEntry> lookup = new HashMap<>();
        entries.forEach(entry -> lookup.put(entry.key(), entry));
        candidate.entries().forEach((key, values) -> {
            CatalogEntry entry = lookup.get(key);
            if (entry == null) {
                if (!tolerateInactive) throw new IllegalArgumentException("Unknown catalog entry: " + key);
                if (values.values().stream().anyMatch(value -> value == null || !Double.isFinite(value))) {
                    throw new IllegalArgumentException("Non-finite inactive rule: " + key);
                }
                // Unregistered entries are kept but not applied.
                FrameworkControl.warnOnce("inactive-rule:" + key,
                        new IllegalArgumentException("Not registered; retained without applying"));
                return;
            }
            // Every property must match a field key on the row. Per-field range and support checks
            // are left to `SkillLearningCatalog.validate`.
            values.forEach((property, value) -> {
                var field = entry.fields().stream().filter(item -> item.key().equals(property)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Unknown field: " + property));
                SkillLearningCatalog.validate(field, value, tolerateInactive);
            });
            // This runs for every entry. Rows without range fields resolve both bounds to 0.0, so
            // they pass.
            for (String energy : List.of("aura", "magicule")) {
                // If a rule sets `aura_min` to 500 and the recorded `aura_max` is 300, this throws
                // even though the maximum was never edited.
                double minimum = effective(entry, candidate, energy + "_min");
                double maximum = effective(entry, candidate, energy + "_max");
                if (minimum > maximum) throw new IllegalArgumentException("Minimum exceeds maximum: " + energy);
            }
        });
    }

    /**
     * Lookup order is the candidate's override first, then the value recorded by a server build,
     * then the row's own field text. If none exists the result is 0.0.
     */
    private static double effective(CatalogEntry entry, Rules rules, String property) {
        Double override = rules.get(entry.key(), property);
        if (override != null) return override;
        if (ORIGINAL_RANGES.containsKey(entry.key() + "/" + property)) return ORIGINAL_RANGES.get(entry.key() + "/" + property);
        return entry.fields().stream().filter(field -> field.key().equals(property))
                .mapToDouble(field -> Double.parseDouble(field.value())).findFirst().orElse(0.0);
    }
}
