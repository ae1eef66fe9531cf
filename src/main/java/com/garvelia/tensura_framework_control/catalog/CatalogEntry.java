/*
 * Holds one immutable catalog entry: its display fields, its related skills and, for the race and
 * mob kinds, its skill options. The canonical constructor copies the lists and requires a note.
 * The shorter constructors fill in defaults. Field.validate checks a proposed number against the
 * field's editability, bounds and integer flag.
 */
package com.garvelia.tensura_framework_control.catalog;

import java.util.List;
import java.util.Objects;

public record CatalogEntry(String key, String kind, String id, String name, boolean translated, String source,
    String category, List<Field> fields, List<RelatedSkill> relatedSkills, String relatedSkillsNote,
    RaceSkillOptions raceSkillOptions) {
  public CatalogEntry {
    // List.copyOf throws on a null list or a null element, and later changes to the caller's list
    // do not affect the entry.
    fields = List.copyOf(fields);
    relatedSkills = List.copyOf(relatedSkills);
    java.util.Objects.requireNonNull(relatedSkillsNote);
  }

  public CatalogEntry(String key, String kind, String id, String name, boolean translated,
      String source, String category, List<Field> fields,
      List<RelatedSkill> relatedSkills, String relatedSkillsNote) {
    // The kind must be non-null because equals is called on it. Race and mob entries get empty
    // options with both removal flags false; every other kind gets null.
    this(key, kind, id, name, translated, source, category, fields, relatedSkills, relatedSkillsNote,
        (kind.equals("race") || kind.equals("mob")) ? new RaceSkillOptions(List.of(), List.of(), false, false) : null);
  }

  public CatalogEntry(String key, String kind, String id, String name, boolean translated,
      String source, String category, List<Field> fields) {
    // Defaults to no related skills and an empty note.
    this(key, kind, id, name, translated, source, category, fields, List.of(), "");
  }

  public record RelatedSkill(String id, String source, boolean conditional,
                             String description) {
    public RelatedSkill {
      java.util.Objects.requireNonNull(id);
      java.util.Objects.requireNonNull(source);
      java.util.Objects.requireNonNull(description);
    }
  }

  public record RaceSkillOptions(List<String> nativeIntrinsic, List<String> nativeLearnable,
                                 boolean intrinsicRemovalSupported,
                                 boolean learnableRemovalSupported) {
    public RaceSkillOptions {
      // Uses the same copying rule as the entry's own lists.
      nativeIntrinsic = List.copyOf(nativeIntrinsic);
      nativeLearnable = List.copyOf(nativeLearnable);
    }
  }

  public record Field(String key, String label, String value, String unit, boolean editable, double minimum,
                      double maximum, boolean integer) {
    public void validate(Double candidate) {
      // Editability is checked first, so a read-only field rejects even a null candidate.
      if (!editable) {
        throw new IllegalArgumentException("Field is read-only");
      }
      if (candidate == null) {
        return;
      }
      // Both bounds are inclusive. With minimum 0, maximum 10 and integer true, 3.0 passes, but
      // 3.5 fails because rint gives 4.0. NaN and infinities always fail.
      if (!java.lang.Double.isFinite(candidate) || candidate < minimum
          || candidate > maximum
          || (integer && candidate != Math.rint(candidate))) {
        throw new IllegalArgumentException("Value outside allowed range");
      }
    }
  }
}
