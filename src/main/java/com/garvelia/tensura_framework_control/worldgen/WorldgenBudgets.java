/*
 * Shrinks a worldgen index to fixed limits: at most 20,000 entries and about 16 Mi characters of
 * text, with caps on each field, list and note. bound first picks rows by kind priority and key,
 * dropping unknown kinds, invalid ids and duplicate keys. It then spends one shared TextBudget on
 * the text of each picked row. A one-element array holds the partial flag so that TextBudget can
 * set it as well.
 */
package com.garvelia.tensura_framework_control.worldgen;

import com.garvelia.tensura_framework_control.network.WorldgenProtocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WorldgenBudgets {
  public static final int MAX_ENTRIES = 20_000;
  public static final int MAX_CHARACTERS = 16 * 1024 * 1024;
  private static final Set<String> KINDS = Set.of("structure", "structure_set", "pool", "template",
      "biome", "dimension", "dimension_type", "placed_feature", "configured_feature", "terrain", "loot_table");

  private WorldgenBudgets() {}

  public static WorldgenIndex bound(WorldgenIndex index) {
    boolean[] partial = {index.partial()};
    List<WorldgenEntry> candidates = new ArrayList<>(index.entries());
    // Sorting by priority and then key makes the 20,000-row cut deterministic and keeps structures
    // first.
    candidates.sort(Comparator.comparingInt((WorldgenEntry entry) -> priority(entry.kind()))
        .thenComparing(WorldgenEntry::key));
    List<WorldgenEntry> selected = new ArrayList<>();
    Set<String> keys = new HashSet<>();
    int baseCharacters = 0;
    for (WorldgenEntry row : candidates) {
      if (!KINDS.contains(row.kind()) || !WorldgenScanner.validId(row.id()) || !keys.add(row.key())) {
        partial[0] = true;
        continue;
      }
      if (selected.size() >= MAX_ENTRIES) {
        partial[0] = true;
        break;
      }
      selected.add(row);
      // Kind, id and up to 64 chars of authority are always kept, so they are charged up front.
      // The text budget is whatever remains, minus a 32,768-char reserve.
      baseCharacters += row.kind().length() + row.id().length() + Math.min(row.authority().length(), 64);
    }
    TextBudget budget = new TextBudget(Math.max(0, MAX_CHARACTERS - baseCharacters - 32_768), partial);
    List<WorldgenEntry> result = new ArrayList<>(selected.size());
    for (WorldgenEntry row : selected) {
      String source = budget.take(row.source(), 256);
      Map<String, String> fields = new LinkedHashMap<>();
      for (Map.Entry<String, String> field : row.details().entrySet()) {
        // A key clipped to empty by an exhausted budget is dropped along with its value.
        if (fields.size() >= 64 || budget.remaining < 2) {
          partial[0] = true;
          break;
        }
        String key = budget.take(field.getKey(), 160);
        String value = budget.take(field.getValue(), 1_024);
        if (!key.isEmpty()) {
          fields.put(key, value);
        }
      }
      List<String> entities = budget.ids(row.relatedEntityIds(), false);
      List<String> structures = budget.ids(row.relatedStructures(), false);
      List<String> references = budget.ids(row.references(), true);
      List<String> notes = new ArrayList<>();
      for (String note : row.notes()) {
        if (notes.size() >= 32 || budget.remaining < 1) { partial[0] = true; break; }
        notes.add(budget.take(note, 512));
      }
      // Authority is clipped without charging the budget, because its length is already counted in
      // baseCharacters.
      String authority = clip(row.authority(), 64);
      if (!authority.equals(row.authority())) partial[0] = true;
      result.add(new WorldgenEntry(row.kind(), row.id(), source, authority, fields, entities, structures, references, notes));
    }
    List<String> diagnostics = new ArrayList<>();
    for (String diagnostic : index.diagnostics()) {
      // Stopping at 63 leaves room for the budget notice, so the list never exceeds 64.
      if (diagnostics.size() >= 63) {
        partial[0] = true;
        break;
      }
      diagnostics.add(clip(diagnostic, 512));
    }
    // When the input was already partial, the notice is added only if rows were dropped or text
    // was trimmed in this call.
    if (partial[0] && (!index.partial() || selected.size() < candidates.size() || budget.trimmed)) {
      diagnostics.add("Result display budget reached; retained IDs remain browsable, and omitted details or definitions are not proof of absence.");
    }
    return new WorldgenIndex(result, diagnostics, partial[0], index.resourcesRead(), index.bytesRead());
  }

  /**
   * A cut result ends with an ellipsis and never exceeds max: clip("abcdef", 4) gives "abc…". A
   * high surrogate before the cut is dropped so no surrogate pair is split.
   */
  private static String clip(String value, int max) {
    if (value.length() <= max) {
      return value;
    }
    if (max < 1) {
      return "";
    }
    int end = max - 1;
    if (end > 0 && Character.isHighSurrogate(value.charAt(end - 1))) {
      end--;
    }
    return value.substring(0, end) + "…";
  }

  /**
   * Lower values sort first. Unknown kinds get 7, but the KINDS check removes them anyway.
   */
  private static int priority(String kind) {
    return switch (kind) {
      case "structure" -> 0;
      case "biome" -> 1;
      case "dimension", "dimension_type" -> 2;
      case "structure_set" -> 3;
      case "pool" -> 4;
      case "template" -> 5;
      case "loot_table" -> 6;
      default -> 7;
    };
  }

  private static final class TextBudget {
    int remaining;
    final boolean[] partial;
    boolean trimmed;

    TextBudget(int remaining, boolean[] partial) {
      this.remaining = remaining;
      this.partial = partial;
    }

    /**
     * Clips to the smaller of maximum and remaining, then charges the kept length. With 10 chars
     * left, a 300-char source becomes 9 chars plus an ellipsis, and remaining drops to 0.
     */
    String take(String value, int maximum) {
      String result = WorldgenBudgets.clip(value, Math.min(maximum, remaining));
      remaining -= result.length();
      if (!result.equals(value)) {
        partial[0] = true;
        trimmed = true;
      }
      return result;
    }

    /**
     * Skips duplicates, overlong ids, and ids that aren't valid unless they are references; the
     * 256 cap or an exhausted budget ends the loop. References may run to 1,024 chars and skip
     * validId, so prefixed entries survive.
     */
    List<String> ids(List<String> input, boolean references) {
      List<String> out = new ArrayList<>();
      Set<String> seen = new HashSet<>();
      for (String id : input) {
        if (!seen.add(id)) {
          continue;
        }
        if (id.length() > (references ? 1_024 : WorldgenProtocol.MAX_ID) || !references && !WorldgenScanner.validId(id)) {
          partial[0] = true;
          trimmed = true;
        } else if (out.size() >= 256 || id.length() > remaining) {
          partial[0] = true;
          trimmed = true;
          break;
        } else {
          remaining -= id.length();
          out.add(id);
        }
      }
      return List.copyOf(out);
    }
  }
}
