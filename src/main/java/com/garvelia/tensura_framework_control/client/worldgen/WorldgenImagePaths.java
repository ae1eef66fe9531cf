/*
 * Builds the resource locations where a preview image for a worldgen entry may be found, after
 * rejecting unknown kinds and malformed ids.
 */
package com.garvelia.tensura_framework_control.client.worldgen;

import java.util.List;
import java.util.Set;

public final class WorldgenImagePaths {
    private static final Set<String> KINDS = Set.of(
            "structure", "structure_set", "pool", "template", "biome", "dimension",
            "dimension_type", "terrain", "configured_feature", "placed_feature", "loot_table");

    private WorldgenImagePaths() {
    }


    public record Path(String namespace, String path) {
    }

    /**
     * The id needs exactly one colon between a non-empty namespace and a path of lower-case
     * resource characters, with no empty, "." or ".." path segments. For kind "structure" and id
     * "minecraft:village/plains" it yields namespace minecraft with
     * textures/gui/tensura_framework_control/worldgen/structure/village/plains.png, then
     * tensura_framework_control with textures/worldgen/structure/minecraft/village/plains.png, in
     * that order.
     */
    public static List<Path> candidates(String kind, String id) {
        if (kind == null || !KINDS.contains(kind) || id == null || id.length() > 256) return List.of();
        int separator = id.indexOf(':');
        if (separator < 1 || separator != id.lastIndexOf(':') || separator == id.length() - 1) return List.of();
        String namespace = id.substring(0, separator);
        String path = id.substring(separator + 1);
        if (namespace.length() > 64 || namespace.equals(".") || namespace.equals("..") || !namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9/._-]+")) return List.of();
        for (String part : path.split("/", -1)) if (part.isEmpty() || part.equals(".") || part.equals("..")) return List.of();
        return List.of(
                new Path(namespace, "textures/gui/tensura_framework_control/worldgen/" + kind + "/" + path + ".png"),
                new Path("tensura_framework_control", "textures/worldgen/" + kind + "/" + namespace + "/" + path + ".png"));
    }
}
