package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

public final class ClientCatalogNames {
    private ClientCatalogNames() {
    }

    public static class_2561 name(CatalogEntry entry) {
        class_2960 id = class_2960.method_12829(entry.id());
        try {
            class_2561 current = id == null ? null : switch (entry.kind()) {
                case "skill" -> {
                    ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
                    yield skill != null && id.equals(skill.getRegistryName()) ? skill.getName() : null;
                }
                case "race" -> {
                    ManasRace race = RaceAPI.getRaceRegistry().get(id);
                    yield race != null && id.equals(race.getRegistryName()) ? race.getName() : null;
                }
                case "mob" -> class_7923.field_41177.method_10250(id)
                        ? class_7923.field_41177.method_10223(id).method_5897() : null;
                default -> null;
            };
            if (current != null && !CatalogSearch.normalize(current.getString()).isEmpty()) return current;
        } catch (RuntimeException | LinkageError ignored) {
            // An incompatible API falls back to the server-provided name.
        }
        return serverName(entry);
    }

    public static class_2561 serverName(CatalogEntry entry) {
        return entry.translated() ? class_2561.method_43471(entry.name()) : class_2561.method_43470(entry.name());
    }

    public static String serverAliases(CatalogEntry entry) {
        return serverName(entry).getString() + " " + entry.name();
    }
}
