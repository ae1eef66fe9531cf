/*
 * Tests the rules model and its file store: a write and read round trip, refusal of malformed
 * files and unwritable paths, revision bumps and removal of empty rows on edits, and seeding a
 * world's rules from the global defaults only while the world has no file.
 */
package com.garvelia.tensura_framework_control.rule;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RuleStoreTest {
    @TempDir Path folder;

    @Test
    void rulesWrittenAreReadBackEqual() throws IOException {
        // None of the nested folders exist yet, so read must return empty rules and write must
        // create the missing directories itself.
        RuleStore store = new RuleStore(folder.resolve("world/serverconfig/tensura_framework_control/rules.json"));
        assertEquals(Rules.empty(), store.read());
        // Three changes starting from empty give revision 3, checked below.
        Rules rules = Rules.empty().change("skill:tensura:black_flame", "cd.1", 7.0)
                .changeRaceSkills("race:tensura:human", new RaceSkillPolicy(List.of("tensura:great_sage"), List.of(), List.of(), List.of("tensura:magic_sense")))
                .changeMobSkills("mob:minecraft:zombie", new RaceSkillPolicy(List.of("tensura:predator"), List.of(), List.of(), List.of()));
        store.write(rules);
        assertEquals(rules, store.read());
        assertEquals(3, store.read().revision());
    }

    @Test
    void malformedOrUnsafeFilesAreRefused() throws IOException {
        Path file = folder.resolve("rules.json");
        RuleStore store = new RuleStore(file);
        Files.writeString(file, "{invalid-rules");
        assertThrows(IOException.class, store::read);
        // The entry id has an uppercase letter and a space, and the store refuses it.
        Files.writeString(file, "{\"schema\":3,\"revision\":1,\"entries\":{\"skill:Bad Id\":{}}}");
        assertThrows(IOException.class, store::read);
        Files.writeString(file, "{\"schema\":3,\"revision\":1.5,\"entries\":{}}");
        assertThrows(IOException.class, store::read, "a fractional revision is a malformed file");
        Files.delete(file);
        // Swapping the file for a directory of the same name makes write fail with IOException.
        Files.createDirectory(file);
        assertThrows(IOException.class, () -> store.write(Rules.empty()));
    }

    @Test
    void changesBumpTheRevisionAndDropEmptyRows() {
        Rules set = Rules.empty().change("mob:minecraft:zombie", "ep_bonus", 200.0);
        assertEquals(200.0, set.value("mob:minecraft:zombie", "ep_bonus", 0));
        // A null value removes the field; that is the second change, so the revision is 2, and the
        // row left empty is dropped.
        Rules reset = set.change("mob:minecraft:zombie", "ep_bonus", null);
        assertEquals(2, reset.revision());
        assertTrue(reset.entries().isEmpty());
        // A null mob policy removes the mob's row.
        assertTrue(reset.changeMobSkills("mob:minecraft:zombie", null).mobSkills().isEmpty());
        // A race that has no policy reads as the empty policy instead of null.
        assertEquals(RaceSkillPolicy.empty(), reset.raceSkillPolicy("race:tensura:slime"));
        // A skill listed twice in one list is refused on construction.
        assertThrows(IllegalArgumentException.class, () -> new RaceSkillPolicy(List.of("tensura:a", "tensura:a"), List.of(), List.of(), List.of()));
        // mobKey refuses a key with the race prefix.
        assertThrows(IllegalArgumentException.class, () -> Rules.mobKey("race:minecraft:zombie"));
        assertFalse(RuleMath.mayEdit(2, 0, 1));
        assertFalse(RuleMath.mayEdit(0, 1, 1));
    }

    @Test
    void worldIsSeededFromTheGlobalDefaultsOnlyOnce() throws IOException {
        RuleTemplates templates = new RuleTemplates(folder.resolve("config"));
        templates.ensureGlobal();
        Rules defaults = new Rules(3, 0, Map.of("skill:tensura:predator", Map.of("mastery_multiplier", 2.0)), Map.of());
        templates.globalStore().write(defaults);
        RuleStore world = new RuleStore(folder.resolve("world/rules.json"));
        // The world file does not exist yet, so seeding copies the global defaults into it.
        templates.seedWorld(world, rules -> {});
        assertEquals(defaults, world.read());
        world.write(Rules.empty());
        // The world file now exists with empty rules, so a second seed leaves it as it is.
        templates.seedWorld(world, rules -> {});
        assertEquals(Rules.empty(), world.read());
    }
}
