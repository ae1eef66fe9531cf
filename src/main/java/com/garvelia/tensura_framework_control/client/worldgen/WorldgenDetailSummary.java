/*
 * Picks up to eight labelled values from a details map for display, each label taking the first
 * non-blank value among its candidate keys, and shortens long values.
 */
package com.garvelia.tensura_framework_control.client.worldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class WorldgenDetailSummary {
    private WorldgenDetailSummary() {
    }


    public record Field(String label, String value) {
    }

    /**
     * Labels are tried in this fixed order and the cap of eight is checked before each one, so for
     * a structure with all nine labels present the final "loaded" field is dropped.
     */
    public static List<Field> fields(String kind, Map<String, String> details) {
        List<Field> fields = new ArrayList<>();
        select(fields, details, "type", "type", "resource.type");
        select(fields, details, "biomes", "effective.biomes", "biomes", "resource.biomes");
        select(fields, details, "temperature", "effective.temperature", "temperature", "resource.temperature");
        select(fields, details, "precipitation", "effective.precipitation", "has_precipitation", "resource.has_precipitation");
        select(fields, details, "start_pool", "start_pool", "resource.start_pool");
        if (kind.equals("structure")) select(fields, details, "size", "size", "resource.size");
        select(fields, details, "spacing", "spacing", "resource.spacing");
        select(fields, details, "separation", "separation", "resource.separation");
        select(fields, details, "loaded", "loaded", "resource.loaded");
        return List.copyOf(fields);
    }

    private static void select(List<Field> result, Map<String, String> details, String label, String... keys) {
        // Once eight fields exist, every later label is ignored even if it has a value.
        if (result.size() >= 8) return;
        for (String key : keys) {
            String value = details.get(key);
            if (value == null || value.isBlank()) continue;
            // A value over 160 characters keeps its first 157 and gains an ellipsis, giving 158
            // characters.
            if (value.length() > 160) value = value.substring(0, 157) + '\u2026';
            result.add(new Field(label, value));
            return;
        }
    }
}
