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

import net.minecraft.class_2477;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_2960;

public final class ClientCatalogLabels {
    private ClientCatalogLabels() {
    }

    public static class_2561 fieldLabel(CatalogEntry entry, CatalogEntry.Field field) {
        return fieldLabel(field, mode -> modeName(entry, mode));
    }

    static class_2561 fieldLabel(CatalogEntry.Field field, IntFunction<class_2561> modeNames) {
        class_2561 label = class_2561.method_43471(field.label());
        int mode = modeIndex(field.key());
        return mode < 0 ? label : class_2561.method_43469(
                "tensura_framework_control.field.named_mode", label, modeNames.apply(mode)
        );
    }

    public static class_2561 modeName(CatalogEntry entry, int mode) {
        int count = (int) entry.fields().stream().filter(field -> field.key().startsWith("cd.")).count();
        return resolveModeName(() -> {
            class_2960 id = class_2960.method_12829(entry.id());
            if (!entry.kind().equals("skill") || id == null || mode < 0 || mode >= 128) return null;
            ManasSkill registered = SkillAPI.getSkillRegistry().get(id);
            if (!(registered instanceof TensuraSkill skill) || !id.equals(skill.getRegistryName())) return null;
            // A detached default instance per skill supplies the mode count and names without a player.
            DetachedModes cached = DETACHED_MODES.get(id);
            if (cached == null || cached.skill() != skill) {
                cached = new DetachedModes(skill, skill.createDefaultInstance());
                DETACHED_MODES.put(id, cached);
            }
            ManasSkillInstance detached = cached.instance();
            if (mode >= detached.getModes()) return null;
            return skill.getModeName(detached, mode);
        }, mode, count);
    }

    static class_2561 resolveModeName(
            Supplier<class_2561> provider, int mode, int count
    ) {
        try {
            class_2561 current = provider.get();
            if (available(current)) return current;
        } catch (RuntimeException | LinkageError ignored) {
            // Fall back to a generic mode label.
        }
        return count == 1 ? class_2561.method_43471("tensura_framework_control.mode.unnamed_single")
                : class_2561.method_43469("tensura_framework_control.mode.unnamed", mode + 1);
    }

    public static class_2561 category(CatalogEntry entry) {
        try {
            class_2561 nativeName = switch (entry.kind()) {
                case "skill" -> Skill.SkillType.valueOf(entry.category().toUpperCase(Locale.ROOT)).getName();
                case "race" -> ManasRace.Difficulty.valueOf(entry.category().toUpperCase(Locale.ROOT)).asText();
                default -> null;
            };
            if (available(nativeName)) return nativeName;
        } catch (RuntimeException | LinkageError ignored) {
            // Unknown category or incompatible API: use the own translation or the raw category.
        }
        String key = "tensura_framework_control.category." + entry.kind() + "." + entry.category()
                .toLowerCase(Locale.ROOT);
        return class_2477.method_10517().method_4678(key)
                ? class_2561.method_43471(key) : class_2561.method_43470(entry.category());
    }

    public static String searchAliases(CatalogEntry entry) {
        StringBuilder aliases = new StringBuilder(ClientCatalogNames.serverAliases(entry)).append(' ')
                .append(category(entry).getString());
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

    private static boolean available(class_2561 component) {
        if (component == null || CatalogSearch.normalize(component.getString()).isEmpty()) return false;
        return !(component.method_10851() instanceof class_2588 translated)
                || class_2477.method_10517().method_4678(translated.method_11022())
                || translated.method_48323() != null;
    }

    private record DetachedModes(ManasSkill skill, ManasSkillInstance instance) {
    }

    private static final Map<class_2960, DetachedModes> DETACHED_MODES = new HashMap<>();
}
