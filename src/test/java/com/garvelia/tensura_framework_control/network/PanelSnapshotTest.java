/*
 * Round-trips a panel snapshot through gzip encoding, chunk splitting and reassembly fed in
 * reverse order, and checks that an inconsistent snapshot and inconsistent chunk streams are
 * refused.
 */
package com.garvelia.tensura_framework_control.network;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.rule.Rules;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class PanelSnapshotTest {
    @Test
    void snapshotSurvivesEncodingChunkingAndReassembly() {
        List<CatalogEntry> catalog = new ArrayList<>();
        // With 400 skill entries the encoded document needs more than one chunk, which is asserted
        // below.
        for (int i = 0; i < 400; i++) catalog.add(new CatalogEntry("skill:tensura:skill_" + i, "skill", "tensura:skill_" + i, "Skill " + i, false, "tensura", "MISC",
                List.of(new CatalogEntry.Field("mastery_required", "tensura_framework_control.field.mastery_required", "100", "points", true, 1, 1e6, true))));
        // The race entry refers to tensura:skill_1, which is in the catalog, so the snapshot
        // passes decoding.
        catalog.add(new CatalogEntry("race:tensura:human", "race", "tensura:human", "Human", false, "tensura", "race", List.of(),
                List.of(new CatalogEntry.RelatedSkill("tensura:skill_1", "race_intrinsic", false, "")), "",
                new CatalogEntry.RaceSkillOptions(List.of("tensura:skill_1"), List.of(), true, false)));
        PanelSnapshot snapshot = new PanelSnapshot(Rules.empty().change("skill:tensura:skill_3", "mastery_required", 10.0), true, catalog);
        String document = PanelSnapshot.encode(snapshot);
        assertTrue(document.startsWith("gzip:"));
        List<String> chunks = SnapshotChunks.split(document);
        assertTrue(chunks.size() > 1);
        SnapshotAssembler assembler = new SnapshotAssembler();
        SnapshotAssembler.Document done = null;
        // The chunks go in last to first, so reassembly must not depend on arrival order; done is
        // overwritten each time, so it is non-null only if the final call, for index 0, completes
        // the document.
        for (int i = chunks.size() - 1; i >= 0; i--) done = assembler.accept(1, chunks.size(), i, chunks.get(i), true, 5, 0);
        assertNotNull(done);
        // The sixth argument given to accept (5) comes back as request().
        assertEquals(5, done.request());
        assertEquals(snapshot, PanelSnapshot.decode(done.json()));
    }

    @Test
    void inconsistentSnapshotsAndChunksAreRefused() {
        var orphan = new CatalogEntry("race:tensura:slime", "race", "tensura:slime", "Slime", false, "tensura", "race", List.of(),
                List.of(new CatalogEntry.RelatedSkill("tensura:missing", "race_intrinsic", false, "")), "",
                new CatalogEntry.RaceSkillOptions(List.of(), List.of(), false, false));
        // The orphan refers to tensura:missing, which is absent from the catalog, so encoding
        // succeeds but decoding throws.
        assertThrows(IllegalArgumentException.class, () -> PanelSnapshot.decode(PanelSnapshot.encode(new PanelSnapshot(Rules.empty(), false, List.of(orphan)))));
        SnapshotAssembler assembler = new SnapshotAssembler();
        // The first of two chunks completes nothing, so null is returned.
        assertNull(assembler.accept(2, 2, 0, "a", false, 0));
        // The same index arriving again with different content is refused.
        assertThrows(IllegalArgumentException.class, () -> assembler.accept(2, 2, 0, "b", false, 0));
        // The same first argument arriving with a different total (3 instead of 2) is refused.
        assertThrows(IllegalArgumentException.class, () -> assembler.accept(2, 3, 1, "b", false, 0));
        // An empty document cannot be split.
        assertThrows(IllegalArgumentException.class, () -> SnapshotChunks.split(""));
    }
}
