/*
 * Builds client-side display text for catalog entries: field labels, per-mode names, category
 * names and a search alias string. A mode index from 0 to 127 is parsed out of certain field keys,
 * and fieldLabel combines the field's own label with the name that modeName gives for that index.
 * modeName asks the live skill registry through a cached default instance, and resolveModeName and
 * category fall back to generic translations or raw text when a lookup fails, throws, or would
 * render as a bare key. searchAliases joins the server aliases, the category text and each valid
 * cooldown mode name.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;

public final class ClientCatalogLabels {
    private ClientCatalogLabels() {
    }

    public static Component fieldLabel(CatalogEntry entry, CatalogEntry.Field field) {
        return fieldLabel(field, mode -> modeName(entry, mode));
    }

    /**
     * Takes the mode-name source as a function, so it can be called without a catalog entry. A key
     * with no mode index returns the plain label; key "cd.2" gives the named_mode translation with
     * the label and modeNames.apply(2).
     */
    static Component fieldLabel(CatalogEntry.Field field, IntFunction<Component> modeNames) {
        Component label = Component.translatable(field.label());
        int mode = modeIndex(field.key());
        return mode < 0 ? label : Component.translatable(
                "tensura_framework_control.field.named_mode", label, modeNames.apply(mode)
        );
    }

    public static Component modeName(CatalogEntry entry, int mode) {
        // The number of cd.* fields lets the fallback use the single-mode wording when exactly one
        // exists.
        int count = (int) entry.fields().stream().filter(field -> field.key().startsWith("cd.")).count();
        return resolveModeName(() -> {
            ResourceLocation id = ResourceLocation.tryParse(entry.id());
            // Returning null from the supplier sends resolveModeName to the generic label; the 128
            // bound matches modeIndex.
            if (!entry.kind().equals("skill") || id == null || mode < 0 || mode >= 128) return null;
            ManasSkill registered = SkillAPI.getSkillRegistry().get(id);
            // The registry result must be a TensuraSkill whose own registry name equals the id,
            // otherwise the generic label is used.
            if (!(registered instanceof TensuraSkill skill) || !id.equals(skill.getRegistryName())) return null;
            // A detached default instance per skill supplies the mode count and names without a player.
            DetachedModes cached = DETACHED_MODES.get(id);
            // The cached instance is rebuilt when the registry now holds a different skill object
            // for the same id, so an instance from a replaced skill is not reused.
            if (cached == null || cached.skill() != skill) {
                cached = new DetachedModes(skill, skill.createDefaultInstance());
                DETACHED_MODES.put(id, cached);
            }
            ManasSkillInstance detached = cached.instance();
            // Indexes past the mode count of the default instance get the generic label.
            if (mode >= detached.getModes()) return null;
            return skill.getModeName(detached, mode);
        }, mode, count);
    }

    /**
     * RuntimeException or LinkageError from the supplier is swallowed, so a missing or changed
     * skill API degrades to text. With count 3 and mode 1 the result is "unnamed" with the
     * one-based number 2; with count 1 it is "unnamed_single" with no number.
     */
    static Component resolveModeName(
            Supplier<Component> provider, int mode, int count
    ) {
        try {
            Component current = provider.get();
            if (available(current)) return current;
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to a generic mode label.
        }
        return count == 1 ? Component.translatable("tensura_framework_control.mode.unnamed_single")
                : Component.translatable("tensura_framework_control.mode.unnamed", mode + 1);
    }

    public static Component category(CatalogEntry entry) {
        try {
            Component nativeName = switch (entry.kind()) {
                // Uppercasing maps the category onto an enum constant; an unknown name makes
                // valueOf throw, and that exception is caught below.
                case "skill" -> Skill.SkillType.valueOf(entry.category().toUpperCase(Locale.ROOT)).getName();
                case "race" -> ManasRace.Difficulty.valueOf(entry.category().toUpperCase(Locale.ROOT)).asText();
                default -> null;
            };
            if (available(nativeName)) return nativeName;
        } catch (RuntimeException | LinkageError ignored) {
            // Unknown category or incompatible API: use the own translation or the raw category.
        }
        // The fallback key uses the lowercased category; if the language lacks that key, the raw
        // category string is shown.
        String key = "tensura_framework_control.category." + entry.kind() + "." + entry.category()
                .toLowerCase(Locale.ROOT);
        return Language.getInstance().has(key)
                ? Component.translatable(key) : Component.literal(entry.category());
    }

    public static String searchAliases(CatalogEntry entry) {
        StringBuilder aliases = new StringBuilder(ClientCatalogNames.serverAliases(entry)).append(' ')
                .append(category(entry).getString());
        // Mode names are added only for skills, and only from cd.* keys, so search matches the
        // labels the user sees.
        if (entry.kind().equals("skill")) {
            for (CatalogEntry.Field field : entry.fields()) {
                if (field.key().startsWith("cd.")) {
                    int mode = modeIndex(field.key());
                    if (mode >= 0) aliases.append(' ').append(modeName(entry, mode).getString());
                }
            }
        }
        return aliases.toString();
    }

    /**
     * Three key shapes are recognised: cd.N, cd_context.N, and energy_* keys whose last dot
     * segment is N. energy_max.5 gives 5; cd.x and cd.200 give -1.
     */
    private static int modeIndex(String key) {
        String suffix = key.startsWith("cd.") ? key.substring(3)
                : key.startsWith("cd_context.") ? key.substring("cd_context.".length())
                : key.startsWith("energy_") && key.contains(".") ? key.substring(key.lastIndexOf('.') + 1) : null;
        if (suffix == null) return -1;
        try {
            int mode = Integer.parseInt(suffix);
            return mode >= 0 && mode < 128 ? mode : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * A component counts as available when its normalized text is non-empty and, if it is
     * translatable, either the language has its key or it carries a fallback. This rejects
     * components that would display as a raw translation key.
     */
    private static boolean available(Component component) {
        if (component == null || CatalogSearch.normalize(component.getString()).isEmpty()) return false;
        return !(component.getContents() instanceof TranslatableContents translated)
                || Language.getInstance().has(translated.getKey())
                || translated.getFallback() != null;
    }

    private record DetachedModes(ManasSkill skill, ManasSkillInstance instance) {
    }

    /**
     * Keyed by skill id and read and written only by modeName's supplier.
     */
    private static final Map<ResourceLocation, DetachedModes> DETACHED_MODES = new HashMap<>();
}
