/*
 * Defines the navigation sections, each with an id used for translation keys and catalog matching
 * and an optional list of worldgen kinds. Sections with kinds count as worldgen sections. The
 * ordinal decides tab placement, and the section count decides the column choice in
 * PanelNavigationLayout.
 */
package com.garvelia.tensura_framework_control.client;

import java.util.List;

/**
 * PanelSection lists the navigation sections. The order is the visual order
 * of the navigation tabs.
 */
public enum PanelSection {
    SKILL("skill"),
    RACE("race"),
    MOB("mob"),
    STRUCTURE("structure", "structure", "structure_set", "pool", "template"),
    BIOME("biome", "biome"),
    DIMENSION("dimension", "dimension", "dimension_type"),
    TERRAIN("terrain", "terrain", "configured_feature", "placed_feature"),
    LOOT("loot_table", "loot_table");

    private final String id;
    private final List<String> worldgenKinds;

    PanelSection(String id, String... worldgenKinds) {
        this.id = id;
        this.worldgenKinds = List.of(worldgenKinds);
    }

    public String id() { return id; }

    /**
     * SKILL, RACE and MOB pass no kinds, so they are the only non-worldgen sections.
     */
    public boolean worldgen() { return !worldgenKinds.isEmpty(); }

    public String translationKey() { return "tensura_framework_control.nav." + id; }

    public List<String> worldgenKinds() { return worldgenKinds; }

    public boolean matchesWorldgenKind(String kind) {
        return kind != null && worldgenKinds.contains(kind);
    }

    /**
     * Returns the first section in declaration order that lists the kind, or null for a null or
     * unknown kind.
     */
    public static PanelSection forWorldgenKind(String kind) {
        if (kind == null) return null;
        for (PanelSection section : values()) {
            if (section.matchesWorldgenKind(kind)) return section;
        }
        return null;
    }

    /** Finds the non-worldgen section whose id equals the catalog kind. */
    public static PanelSection forCatalogKind(String kind) {
        if (kind == null) return null;
        for (PanelSection section : values()) {
            // Worldgen sections are skipped even when their id matches, so biome returns null here
            // while forWorldgenKind maps it to BIOME.
            if (!section.worldgen() && section.id.equals(kind)) return section;
        }
        return null;
    }
}
