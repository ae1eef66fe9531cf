/*
 * Adds derived entity links to one structure entry of a worldgen index, but only when the optional
 * mod whose id is checked in loaded is installed at a matching version. loaded asks the platform
 * for that mod and for which of two entity types are registered, then passes the version and that
 * set to enrich. enrich returns the same index object whenever a precondition fails or nothing
 * gets linked. Otherwise it rebuilds the index with one replaced structure row and passes it back
 * through WorldgenBudgets.bound.
 */
package com.garvelia.tensura_framework_control.worldgen;

import dev.architectury.platform.Mod;
import dev.architectury.platform.Platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class StructureBehaviorLinks {
  private StructureBehaviorLinks() {}

  /**
   * Only entity ids present in the entity registry are passed on, so enrich never links a type
   * this game instance lacks.
   */
  public static WorldgenIndex loaded(WorldgenIndex index) {
    Optional<Mod> mod = Platform.getOptionalMod("cataclysm");
    if (mod.isEmpty()) {
      return index;
    }
    Set<String> entities = new HashSet<>();
    for (String id : List.of("cataclysm:ender_golem", "cataclysm:ender_guardian")) {
      if (BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.parse(id))) {
        entities.add(id);
      }
    }
    return enrich(index, mod.get().getVersion(), entities);
  }

  public static WorldgenIndex enrich(WorldgenIndex index, String version, Set<String> entityIds) {
    // A game-version prefix and a build suffix are both optional: "3.27", "1.21.1-3.27" and
    // "3.27+abc" match, while "3.27.1" and "3.28" return the index untouched.
    if (!version.matches("(?:1\\.21\\.1[-_])?3\\.27(?:\\+.*)?")) {
      return index;
    }
    // Rows are keyed by kind:id; for a repeated key the row keeps its first position but holds the
    // last value.
    Map<String, WorldgenEntry> rows = new LinkedHashMap<>();
    for (WorldgenEntry row : index.entries()) {
      rows.put(row.key(), row);
    }
    WorldgenEntry structure = rows.get("structure:cataclysm:ruined_citadel");
    if (structure == null) {
      return index;
    }
    // The "type" detail wins, and "resource.type" is used only when "type" is absent.
    String type = structure.details().getOrDefault("type",
        structure.details().get("resource.type"));
    if (!"cataclysm:ruined_citadel".equals(type)) {
      return index;
    }
    LinkedHashSet<String> entities = new LinkedHashSet<>(structure.relatedEntityIds());
    LinkedHashSet<String> references = new LinkedHashSet<>(structure.references());
    List<String> notes = new ArrayList<>(structure.notes());
    boolean changed = false;
    // Each template row that is found adds its key to the references, but those additions are
    // thrown away unless at least one entity link below is made.
    for (String id : List.of("cataclysm:ruined_citadel5", "cataclysm:ruined_citadel16")) {
      WorldgenEntry template = rows.get("template:" + id);
      if (template == null) {
        continue;
      }
      references.add(template.key());
      // A link needs both the registered entity and the matching marker or declared block in that
      // template's references.
      if (entityIds.contains("cataclysm:ender_golem")
          && template.references().contains("data_marker:golem")) {
        entities.add("cataclysm:ender_golem");
        references.add("trigger_entity:cataclysm:ender_golem");
        String golemNote = "Cataclysm3.27 adapter: golem data marker declares an Ender Golem generation callback; placement remains conditional.";
        if (!notes.contains(golemNote)) {
          notes.add(golemNote);
        }
        changed = true;
      }
      if (entityIds.contains("cataclysm:ender_guardian")
          && template.references().contains("declared_block:cataclysm:altar_of_void")) {
        entities.add("cataclysm:ender_guardian");
        references.add("trigger_entity:cataclysm:ender_guardian");
        String guardianNote = "Cataclysm3.27 adapter: the void altar can spawn Ender Guardian for a living nearby player (6 blocks), outside Peaceful, if not already triggered. It is not a pre-existing template entity.";
        if (!notes.contains(guardianNote)) {
          notes.add(guardianNote);
        }
        changed = true;
      }
    }
    if (!changed) {
      return index;
    }
    // The row keeps its position because the key is already in the LinkedHashMap.
    rows.put(structure.key(), new WorldgenEntry(structure.kind(), structure.id(), structure.source(),
        structure.authority(), structure.details(), List.copyOf(entities),
        structure.relatedStructures(), List.copyOf(references), notes));
    // Re-bounding is needed because the added ids, references and notes can push the row past
    // per-row and total limits.
    return WorldgenBudgets.bound(new WorldgenIndex(List.copyOf(rows.values()), index.diagnostics(),
        index.partial(), index.resourcesRead(), index.bytesRead()));
  }
}
