/*
 * Resolves a display name for a catalog entry, preferring the live skill, race or entity registry
 * and otherwise the name the server sent. name accepts a registry result only when its registry
 * name equals the parsed id and its text normalizes to something non-empty. serverName treats the
 * entry's name as a translation key or as literal text, depending on the translated flag, and
 * serverAliases joins that text with the raw name for search.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ClientCatalogNames {
    private ClientCatalogNames() {
    }

    public static Component name(CatalogEntry entry) {
        ResourceLocation id = ResourceLocation.tryParse(entry.id());
        try {
            // An id that does not parse skips every lookup and goes straight to the server name.
            Component current = id == null ? null : switch (entry.kind()) {
                case "skill" -> {
                    ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
                    yield skill != null && id.equals(skill.getRegistryName()) ? skill.getName() : null;
                }
                case "race" -> {
                    ManasRace race = RaceAPI.getRaceRegistry().get(id);
                    yield race != null && id.equals(race.getRegistryName()) ? race.getName() : null;
                }
                // The containsKey check means that only registered ids produce an entity name.
                case "mob" -> BuiltInRegistries.ENTITY_TYPE.containsKey(id)
                        ? BuiltInRegistries.ENTITY_TYPE.get(id).getDescription() : null;
                default -> null;
            };
            if (current != null && !CatalogSearch.normalize(current.getString()).isEmpty()) return current;
        } catch (RuntimeException | LinkageError ignored) {
            // An incompatible API falls back to the server-provided name.
        }
        return serverName(entry);
    }

    public static Component serverName(CatalogEntry entry) {
        return entry.translated() ? Component.translatable(entry.name()) : Component.literal(entry.name());
    }

    /**
     * A translated entry with key k yields "<translated text> k", so a search can match both the
     * shown name and the key.
     */
    public static String serverAliases(CatalogEntry entry) {
        return serverName(entry).getString() + " " + entry.name();
    }
}
