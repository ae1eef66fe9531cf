/*
 * Immutable row of a worldgen index, identified by key, which joins kind and id with a colon.
 */
package com.garvelia.tensura_framework_control.worldgen;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public record WorldgenEntry(String kind, String id, String source, String authority,
                            Map<String, String> details, List<String> relatedEntityIds,
                            List<String> relatedStructures, List<String> references, List<String> notes) {
  /**
   * The four strings must be non-null. The collections are copied so that later changes by a
   * caller don't show through; details keep insertion order, and List.copyOf rejects null
   * elements.
   */
  public WorldgenEntry {
    Objects.requireNonNull(kind);
    Objects.requireNonNull(id);
    Objects.requireNonNull(source);
    Objects.requireNonNull(authority);
    details = Collections.unmodifiableMap(new LinkedHashMap<>(details));
    relatedEntityIds = List.copyOf(relatedEntityIds);
    relatedStructures = List.copyOf(relatedStructures);
    references = List.copyOf(references);
    notes = List.copyOf(notes);
  }

  public String key() {
    return kind + ":" + id;
  }

  /**
   * Returns the same list as relatedStructures.
   */
  public List<String> relatedStructureIds() {
    return relatedStructures;
  }
}
