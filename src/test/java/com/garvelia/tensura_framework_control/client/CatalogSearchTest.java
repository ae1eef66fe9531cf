/*
 * Checks CatalogSearch.matches on the rows that Catalog.buildClient(null) builds, using the same
 * filtering the panel does: first the kind tab, then the query and source filter tested against
 * the row's display name, search aliases, id, source and category. The query matches across these
 * fields in any order and case.
 */
package com.garvelia.tensura_framework_control.client;

import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import java.util.List;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CatalogSearchTest {
    /**
     * Built once and shared by the read-only tests.
     */
    private static final List<CatalogEntry> ROWS = Catalog.buildClient(null);

    /** The panel's filter (FrameworkControlScreen.matchingCatalog). */
    private static List<String> find(String kind, String query, String source) {
        return ROWS.stream().filter(row -> row.kind().equals(kind))
                .filter(row -> CatalogSearch.matches(query, source, ClientCatalogNames.name(row).getString(),
                        ClientCatalogLabels.searchAliases(row), row.id(), row.source(), row.category()))
                .map(CatalogEntry::id).toList();
    }

    @Test
    void namesIdsSourcesCategoriesAndModesSelectRows() {
        // A formatting code, mixed case, extra spaces and reversed terms still select only
        // black_flame.
        assertEquals(List.of("tensura:black_flame"), find("skill", "  §lFLAME   black ", ""), "any order, case, spacing, formatting");
        assertEquals(List.of("tensura:fire_ball"), find("skill", "tensura:fire_b", ""), "id prefix");
        assertEquals(List.of("tensura:predator"), find("skill", "mode 5", ""), "mode names");
        // A term that matches several rows returns them all in catalog order.
        assertEquals(List.of("tensura:black_flame", "tensura:predator"), find("skill", "mode 4", ""));
        assertEquals(List.of("tensura:aura_shield", "tensura:aura_slash"), find("skill", "battlewill", ""), "category");
        // The source filter "MINECRAFT" is compared regardless of case, and it narrows the
        // category match to one mod's mobs.
        assertEquals(List.of("minecraft:slime", "minecraft:zombie"), find("mob", "monster", "MINECRAFT"), "category with a source filter");
        // A partial source such as "tens" is enough for the filter.
        assertEquals(List.of("tensura:slime"), find("race", "slime", "tens"));
        // "flame" matches but "ice" matches no field, so the row is rejected.
        assertFalse(CatalogSearch.matches("flame ice", "", "Black Flame", "", "tensura:black_flame", "tensura", "COMMON"), "every term must match");
    }
}
