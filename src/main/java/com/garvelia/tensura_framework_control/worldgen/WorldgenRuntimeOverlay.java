/*
 * Turns live registry contents into `WorldgenEntry` rows and folds them into a scanned
 * `WorldgenIndex`. The client path records only registered IDs. The server path first adds
 * effective biome and spawn details for structures and biomes, then bare IDs for the other
 * registries and for loaded loot tables. All of these paths fill one shared `Capture` accumulator,
 * which stops at `MAX` rows and marks the result partial. `merge` then lays the runtime rows over
 * the resource rows, so runtime values win and the resource values survive under a "resource."
 * prefix.
 */
package com.garvelia.tensura_framework_control.worldgen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.levelgen.structure.Structure;

/** Conservative runtime overlays from Minecraft registry accessors. */
public final class WorldgenRuntimeOverlay {
    /**
     * Copying both lists makes the capture immutable after construction. This holds even when it
     * is built straight from caught failures in the server index.
     */
    public record ServerCapture(List<WorldgenEntry> entries, boolean partial, List<String> diagnostics) {
        public ServerCapture { entries = List.copyOf(entries); diagnostics = List.copyOf(diagnostics); }
    }
    /**
     * Caps the rows held by one `Capture`, across every registry it enumerates.
     */
    private static final int MAX = 20_000;
    private WorldgenRuntimeOverlay() {}
    /**
     * All registries share one `Capture` in this fixed order, so once `MAX` is reached the later
     * registries add nothing. Only the entries are returned; the partial flag and diagnostics are
     * dropped here.
     */
    public static List<WorldgenEntry> clientRegistrations(RegistryAccess access) {
        Capture capture = new Capture();
        registered(capture, access, Registries.STRUCTURE, "structure", "client_registry");
        registered(capture, access, Registries.BIOME, "biome", "client_registry");
        registered(capture, access, Registries.STRUCTURE_SET, "structure_set", "client_registry");
        registered(capture, access, Registries.DIMENSION_TYPE, "dimension_type", "client_registry");
        registered(capture, access, Registries.LEVEL_STEM, "dimension", "client_registry");
        registered(capture, access, Registries.TEMPLATE_POOL, "pool", "client_registry");
        registered(capture, access, Registries.PLACED_FEATURE, "placed_feature", "client_registry");
        registered(capture, access, Registries.CONFIGURED_FEATURE, "configured_feature", "client_registry");
        return capture.finish().entries();
    }
    /**
     * A registry that is absent from this access is skipped without any diagnostic. Each ID
     * becomes a row whose only detail is registered=true.
     */
    private static <T> void registered(Capture capture, RegistryAccess access,
                                       ResourceKey<? extends Registry<T>> key,
                                       String kind, String authority) {
        access.registry(key).ifPresent(registry -> {
            for (ResourceLocation id : registry.keySet()) {
                // Checking room before each add keeps the row count at or below `MAX`. After the
                // cap is hit, every later call breaks on its first ID.
                if (!capture.room()) break;
                capture.add(new WorldgenEntry(kind, id.toString(), id.getNamespace(), authority,
                        Map.of("registered", "true"), List.of(), List.of(), List.of(),
                        List.of("Only the registered ID is confirmed; resource JSON is not a remote server setting.")));
            }
        });
    }
    /**
     * The calls run in a set order: structures and biomes get detail first, then ID-only
     * registries, then loot tables. This order decides which kinds are lost when the row cap is
     * reached.
     */
    public static ServerCapture server(MinecraftServer server) {
        RegistryAccess access = server.registryAccess();
        Capture capture = new Capture();
        access.registry(Registries.STRUCTURE).ifPresent(registry -> {
            for (Map.Entry<ResourceKey<Structure>, Structure> e : registry.entrySet()) {
                if (!capture.room()) break;
                Map<String, String> values = new LinkedHashMap<>();
                Set<String> entities = new LinkedHashSet<>();
                StringJoiner biomes = new StringJoiner(", ");
                int length = 0;
                // Each biome costs its length plus 2 for the ", " separator, with 1024 as the
                // budget. With 20-character IDs, 46 fit (1012), and the 47th would reach 1034, so
                // the loop stops there.
                for (Holder<Biome> holder : e.getValue().biomes()) {
                    // A biome holder that has no registry key is listed as "inline".
                    String biome = holder.unwrapKey().map(k -> k.location().toString()).orElse("inline");
                    if (length + biome.length() + 2 > 1024) {
                        capture.truncated("Structure biome detail display limit reached.");
                        values.put("effective.biomes.truncated", "true");
                        break;
                    }
                    biomes.add(biome); length += biome.length() + 2;
                }
                // "none" also appears when the very first biome was over budget, and in that case
                // the truncated flag is set as well.
                values.put("effective.biomes", biomes.length() == 0 ? "none" : biomes.toString());
                // Only categories that the structure overrides are recorded. `spawn` returns true
                // whenever any detail or entity ID was cut.
                e.getValue().spawnOverrides().forEach((category, override) -> {
                    if (spawn(values, entities, category, override.spawns().unwrap()))
                        capture.truncated("Natural spawn detail display limit reached.");
                });
                capture.add(new WorldgenEntry("structure", e.getKey().location().toString(),
                        e.getKey().location().getNamespace(), "server_effective", values,
                        List.copyOf(entities), List.of(), List.of(),
                        List.of("Structure natural-spawn overrides are separate from template entities and triggered encounters.")));
            }
        });
        access.registry(Registries.BIOME).ifPresent(registry -> {
            for (Map.Entry<ResourceKey<Biome>, Biome> e : registry.entrySet()) {
                if (!capture.room()) break;
                Map<String, String> values = new LinkedHashMap<>();
                Set<String> entities = new LinkedHashSet<>();
                values.put("effective.temperature", Float.toString(e.getValue().getBaseTemperature()));
                values.put("effective.precipitation", Boolean.toString(e.getValue().hasPrecipitation()));
                // Every `MobCategory` is checked, but categories with no spawns add no key,
                // because `spawn` returns early.
                for (MobCategory category : MobCategory.values()) if (spawn(values, entities, category,
                        e.getValue().getMobSettings().getMobs(category).unwrap()))
                    capture.truncated("Natural spawn detail display limit reached.");
                capture.add(new WorldgenEntry("biome", e.getKey().location().toString(),
                        e.getKey().location().getNamespace(), "server_effective", values, List.copyOf(entities),
                        List.of(), List.of(), List.of()));
            }
        });
        // These registries are ID-only at runtime, labelled `server_registry` to set them apart
        // from the detailed `server_effective` rows.
        registered(capture, access, Registries.STRUCTURE_SET, "structure_set", "server_registry");
        registered(capture, access, Registries.DIMENSION_TYPE, "dimension_type", "server_registry");
        registered(capture, access, Registries.LEVEL_STEM, "dimension", "server_registry");
        registered(capture, access, Registries.TEMPLATE_POOL, "pool", "server_registry");
        // Loot tables come from the reloadable registries rather than from `RegistryAccess`, but
        // they share the same row cap.
        for (ResourceLocation id : server.reloadableRegistries().getKeys(Registries.LOOT_TABLE)) {
            if (!capture.room()) break;
            capture.add(new WorldgenEntry("loot_table", id.toString(), id.getNamespace(), "server_registry",
                    Map.of("loaded", "true"), List.of(), List.of(), List.of(),
                    List.of("Loaded table ID confirmed. Resource JSON and additive MOD integrations are separate declarations.")));
        }
        registered(capture, access, Registries.PLACED_FEATURE, "placed_feature", "server_registry");
        registered(capture, access, Registries.CONFIGURED_FEATURE, "configured_feature", "server_registry");
        return capture.finish();
    }
    /**
     * Writes one joined spawn summary per category into `values`. It also collects entity IDs into
     * the set, which is shared across all categories of one structure or biome. The set stops
     * growing at 256 distinct IDs, though IDs already in it are still accepted. The summary holds
     * at most 24 items within 1024 characters. Unlike the biome loop, this loop keeps going after
     * a rejection, so a later, shorter detail can still fit.
     */
    private static boolean spawn(Map<String, String> values, Set<String> entities, MobCategory category,
                                 List<MobSpawnSettings.SpawnerData> spawns) {
        if (spawns.isEmpty()) return false;
        StringJoiner shown = new StringJoiner("; ");
        int length = 0, count = 0; boolean partial = false;
        for (MobSpawnSettings.SpawnerData spawn : spawns) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(spawn.type);
            // Spawn types with no entity-type key are skipped entirely.
            if (id == null) continue;
            if (entities.size() < 256 || entities.contains(id.toString())) entities.add(id.toString()); else partial = true;
            String detail = id + " (weight=" + spawn.getWeight().asInt() + ", group=" + spawn.minCount + ".." + spawn.maxCount + ")";
            // "minecraft:zombie (weight=100, group=4..4)" is 41 characters and costs 43.
            // Twenty-three of them use 989, and a 24th would reach 1032, so it is left out and the
            // category is marked truncated.
            if (count < 24 && length + detail.length() + 2 <= 1024) { shown.add(detail); length += detail.length() + 2; count++; }
            else partial = true;
        }
        // If every type was skipped, an empty string is still written for the category.
        values.put("effective.spawns." + category.getName(), shown.toString());
        if (partial) values.put("effective.spawns." + category.getName() + ".truncated", "true");
        return partial;
    }
    /**
     * Joins both diagnostic lists and ORs the partial flags, but keeps the index's scan totals,
     * since the runtime capture read no resources.
     */
    public static WorldgenIndex merge(WorldgenIndex index, ServerCapture runtime) {
        List<String> diagnostics = new ArrayList<>(index.diagnostics()); diagnostics.addAll(runtime.diagnostics());
        return merge(new WorldgenIndex(index.entries(), diagnostics, index.partial() || runtime.partial(),
                index.resourcesRead(), index.bytesRead()), runtime.entries(), true);
    }

    /**
     * Scanned entries come first in their own order. Runtime entries with new keys are appended
     * after them, and a runtime entry with a matching key replaces the scanned one in its original
     * position.
     */
    public static WorldgenIndex merge(WorldgenIndex index, List<WorldgenEntry> runtime, boolean server) {
        Map<String, WorldgenEntry> merged = new LinkedHashMap<>();
        Set<String> runtimeKeys = new HashSet<>(); for (WorldgenEntry entry : runtime) runtimeKeys.add(entry.key());
        for (WorldgenEntry entry : index.entries()) {
            // This applies only on the server. A scanned entry of a registry-backed kind that no
            // runtime row confirms gets a warning note but is kept.
            if (server && !runtimeKeys.contains(entry.key()) && Set.of("structure", "biome", "dimension", "dimension_type",
                    "structure_set", "pool", "placed_feature", "configured_feature", "loot_table").contains(entry.kind())) {
                List<String> notes = new ArrayList<>(entry.notes());
                notes.add("Runtime registration was not confirmed; this remains a resource declaration, not proof of active-world availability.");
                entry = new WorldgenEntry(entry.kind(), entry.id(), entry.source(), entry.authority(), entry.details(),
                        entry.relatedEntityIds(), entry.relatedStructures(), entry.references(), notes);
            }
            // If the index holds two entries with the same key, the later one wins.
            merged.put(entry.key(), entry);
        }
        for (WorldgenEntry entry : runtime) {
            WorldgenEntry old = merged.get(entry.key());
            if (old == null) merged.put(entry.key(), entry);
            else {
                // Runtime details come first, and resource details are added under a "resource."
                // prefix. Because `putIfAbsent` is used, a clash keeps the runtime value; for
                // example, old "biomes" is stored as "resource.biomes".
                Map<String, String> details = new LinkedHashMap<>(entry.details());
                for (Map.Entry<String, String> item : old.details().entrySet()) details.putIfAbsent(
                        item.getKey().startsWith("resource.") ? item.getKey() : "resource." + item.getKey(), item.getValue());
                Set<String> entities = new LinkedHashSet<>(entry.relatedEntityIds());
                // ID-only runtime rows keep the union of both entity lists. Effective rows drop
                // the resource entity list, except that structures recover IDs from template and
                // spawner references; "template_entity:minecraft:villager" yields
                // "minecraft:villager".
                if (!entry.authority().equals("server_effective")) entities.addAll(old.relatedEntityIds());
                else if (entry.kind().equals("structure")) for (String reference : old.references())
                    for (String prefix : List.of("template_entity:", "spawner_entity:"))
                        if (reference.startsWith(prefix)) entities.add(reference.substring(prefix.length()));
                List<String> notes = new ArrayList<>(entry.notes()); notes.addAll(old.notes());
                if (entry.authority().equals("server_effective")) notes.add("Effective natural-spawn settings take precedence. Resource/template declarations are separate candidates, not guaranteed inhabitants or final runtime stats.");
                // The source, related structures and references come from the resource entry, and
                // the kind, authority and details from the runtime one.
                merged.put(entry.key(), new WorldgenEntry(entry.kind(), entry.id(), old.source(), entry.authority(),
                        details, List.copyOf(entities), old.relatedStructures(), old.references(), notes));
            }
        }
        // Diagnostics and the partial flag come only from the index, because the list form of
        // runtime rows carries neither.
        return WorldgenBudgets.bound(new WorldgenIndex(List.copyOf(merged.values()), index.diagnostics(), index.partial(), index.resourcesRead(), index.bytesRead()));
    }
    public static WorldgenIndex bounded(WorldgenIndex index) { return WorldgenBudgets.bound(index); }

    /**
     * A single-use accumulator: rows are keyed by entry key, and a repeated key replaces the value
     * but keeps its first position. Diagnostics are de-duplicated and capped at 64, and once
     * partial is set it stays set.
     */
    private static final class Capture {
        final Map<String, WorldgenEntry> rows = new LinkedHashMap<>();
        final Set<String> diagnostics = new LinkedHashSet<>(); boolean partial;
        boolean room() {
            // Each over-cap call repeats the same diagnostic, which the set absorbs.
            if (rows.size() < MAX) return true;
            truncated("Runtime entry budget reached; definitions not enumerated are unconfirmed, not absent.");
            return false;
        }
        void add(WorldgenEntry entry) { rows.put(entry.key(), entry); }
        void truncated(String message) { partial = true; if (diagnostics.size() < 64) diagnostics.add(message); }
        ServerCapture finish() {
            // Uses the constructor that zeroes the scan totals, since a capture never reads
            // resource bytes.
            WorldgenIndex bounded = WorldgenBudgets.bound(new WorldgenIndex(List.copyOf(rows.values()), List.copyOf(diagnostics), partial));
            return new ServerCapture(bounded.entries(), bounded.partial(), bounded.diagnostics());
        }
    }
}
