/*
 * An immutable snapshot of scanned world-generation entries, with diagnostics, a partial flag and
 * scan totals. Lookups filter the entry list directly and `counts` groups the entries by kind.
 */
package com.garvelia.tensura_framework_control.worldgen;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/** Immutable world-generation workspace snapshot with scan accounting. */
public record WorldgenIndex(
        List<WorldgenEntry> entries,
        List<String> diagnostics,
        boolean partial,
        int resourcesRead,
        long bytesRead) {
    /**
     * Both lists are copied into unmodifiable lists, and `List.copyOf` rejects null elements.
     */
    public WorldgenIndex {
        entries = List.copyOf(entries);
        diagnostics = List.copyOf(diagnostics);
        if (resourcesRead < 0 || bytesRead < 0) throw new IllegalArgumentException("Negative scan accounting");
    }
    /**
     * Used when nothing was read from resources, so both scan totals start at zero.
     */
    public WorldgenIndex(List<WorldgenEntry> entries, List<String> diagnostics, boolean partial) {
        this(entries, diagnostics, partial, 0, 0L);
    }
    public static WorldgenIndex empty() { return new WorldgenIndex(List.of(), List.of(), false, 0, 0L); }
    public Optional<WorldgenEntry> entry(String kind, String id) {
        return entry(kind + ":" + id);
    }
    /**
     * A linear scan by exact key string that returns the first match; later entries with the same
     * key are never returned.
     */
    public Optional<WorldgenEntry> entry(String key) {
        return entries.stream().filter(entry -> entry.key().equals(key)).findFirst();
    }
    /**
     * The `TreeMap` orders the counts by kind, so two structures and one biome give {biome=1,
     * structure=2}.
     */
    public Map<String, Integer> counts() {
        Map<String, Integer> counts = new TreeMap<>();
        entries.forEach(entry -> counts.merge(entry.kind(), 1, Integer::sum));
        return Collections.unmodifiableMap(counts);
    }
}
