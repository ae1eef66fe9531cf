/*
 * Tests the server-side rule controls against the game fixture: numeric field edits, race and mob
 * skill rosters, the catalog, mob EP bonuses and skill gain multipliers. Every edit passes a
 * permission level, the revision the caller expects, a rule key, a field or roster action, a value
 * and an actor name. A successful edit raises the revision by one, so each call reads the current
 * revision first and a remembered older one is refused. Each test that edits rules removes its
 * values again before it ends, because the rule state belongs to FrameworkControl and not to the
 * test.
 */
package com.garvelia.tensura_framework_control;

import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ServerRulesTest {
    /**
     * Runs the same fixture call that the catalog test uses to get its server, before every test.
     */
    @BeforeEach
    void started() { GameFixture.server(); }

    /**
     * Passing this value as the expected revision makes the next edit current; passing any earlier
     * value makes it stale.
     */
    private static long revision() { return FrameworkControl.rules().revision(); }

    @Test
    void ruleEditIsSavedAndRefusedWithoutPermissionOrOnAStaleRevision() throws Exception {
        long before = revision();
        // Level 2 is enough to edit, and the value is read straight back from the live rules under
        // the same key and field.
        FrameworkControl.edit(2, before, "skill:tensura:black_flame", "cd.1", 7.0, "op");
        assertEquals(7.0, FrameworkControl.rules().get("skill:tensura:black_flame", "cd.1"));
        assertEquals(before + 1, revision());
        // The revision here is current, so the refusal is caused by level 0 alone, and its message
        // is the translation key of the permission error.
        var denied = assertThrows(IllegalArgumentException.class, () -> FrameworkControl.edit(0, revision(), "skill:tensura:black_flame", "cd.1", 8.0, "guest"));
        assertEquals("tensura_framework_control.error.permission", denied.getMessage());
        // The first edit raised the revision, so the saved `before` is now one behind and the edit
        // is refused with the revision error key.
        var stale = assertThrows(IllegalArgumentException.class, () -> FrameworkControl.edit(2, before, "skill:tensura:black_flame", "cd.1", 8.0, "op"));
        assertEquals("tensura_framework_control.error.revision", stale.getMessage());
        // A negative cooldown is outside the accepted range; only the exception type is checked,
        // not its message.
        assertThrows(IllegalArgumentException.class, () -> FrameworkControl.edit(2, revision(), "skill:tensura:black_flame", "cd.1", -5.0, "op"));
        // A null value removes the field instead of storing a value, so get returns null
        // afterwards.
        FrameworkControl.edit(2, revision(), "skill:tensura:black_flame", "cd.1", null, "op");
        assertNull(FrameworkControl.rules().get("skill:tensura:black_flame", "cd.1"));
    }

    @Test
    void raceAndMobRostersIncludeExcludeRestoreAndReset() throws Exception {
        FrameworkControl.editRaceSkill(2, revision(), "race:tensura:human", "intrinsic", "include", "tensura:predator", "op");
        FrameworkControl.editRaceSkill(2, revision(), "race:tensura:human", "intrinsic", "exclude", "tensura:great_sage", "op");
        // The first list of the policy collects included skills and the second collects excluded
        // ones; here that gives predator in the first and great_sage in the second.
        assertEquals(new RaceSkillPolicy(List.of("tensura:predator"), List.of("tensura:great_sage"), List.of(), List.of()),
                FrameworkControl.rules().raceSkillPolicy("race:tensura:human"));
        // Restoring an excluded skill takes it back out of the removal list rather than adding it
        // to the included list.
        FrameworkControl.editRaceSkill(2, revision(), "race:tensura:human", "intrinsic", "restore", "tensura:great_sage", "op");
        assertEquals(List.of(), FrameworkControl.rules().raceSkillPolicy("race:tensura:human").intrinsicRemove());
        // Reset drops the whole policy of the race, so the included skill goes too and isEmpty
        // holds.
        FrameworkControl.resetRaceSkills(2, revision(), "race:tensura:human", "op");
        assertTrue(FrameworkControl.rules().raceSkillPolicy("race:tensura:human").isEmpty());

        FrameworkControl.editMobSkill(2, revision(), "mob:minecraft:zombie", "learnable", "include", "tensura:fire_ball", "op");
        assertEquals(List.of("tensura:fire_ball"), FrameworkControl.rules().mobSkillPolicy("mob:minecraft:zombie").learnableAdd());
        FrameworkControl.resetMobSkills(2, revision(), "mob:minecraft:zombie", "op");
        // Checks the whole mobSkills map, so a reset removes the mob's entry and does not just
        // leave an empty policy behind.
        assertTrue(FrameworkControl.rules().mobSkills().isEmpty());

        // All three edits are refused: an unsupported race key, the player (whose row the catalog
        // test shows is absent), and a skill id that is not registered.
        assertThrows(IllegalArgumentException.class, () -> FrameworkControl.editRaceSkill(2, revision(), "race:tensura:dwarf", "intrinsic", "include", "tensura:predator", "op"));
        assertThrows(IllegalArgumentException.class, () -> FrameworkControl.editMobSkill(2, revision(), "mob:minecraft:player", "intrinsic", "include", "tensura:predator", "op"));
        assertThrows(IllegalArgumentException.class, () -> FrameworkControl.editMobSkill(2, revision(), "mob:minecraft:zombie", "intrinsic", "include", "tensura:unknown", "op"));
    }

    @Test
    void catalogListsTheContentWithDeclaredRaceSkills() {
        List<CatalogEntry> catalog = Catalog.build(GameFixture.server());
        // Skill rows expose indexed fields such as cd.2 next to the cd.1 that is edited above.
        assertTrue(catalog.stream().anyMatch(row -> row.key().equals("skill:tensura:black_flame") && row.fields().stream().anyMatch(field -> field.key().equals("cd.2"))));
        CatalogEntry human = catalog.stream().filter(row -> row.key().equals("race:tensura:human")).findFirst().orElseThrow();
        // A race row carries the skills it declares as related skills.
        assertFalse(human.relatedSkills().isEmpty());
        assertTrue(catalog.stream().anyMatch(row -> row.key().equals("mob:minecraft:zombie")));
        // Players get no mob row, which is also why the mob roster edit for the player is refused.
        assertTrue(catalog.stream().noneMatch(row -> row.key().equals("mob:minecraft:player")));
    }

    @Test
    void mobEpBonusIsAppliedOnceAndByDifference() throws Exception {
        // The zombie records how much EP it has already applied, which the last assertion reads
        // back.
        var zombie = new GameFixture.LedgerZombie();
        double aura = zombie.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue();
        FrameworkControl.edit(2, revision(), "mob:minecraft:zombie", "ep_bonus", 200.0, "op");
        EntityOverrides.applyMobEP(zombie);
        // Applying twice must not stack: with an EP bonus of 200 the max aura base rises by 100
        // once, not by 200.
        EntityOverrides.applyMobEP(zombie);
        assertEquals(aura + 100, zombie.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue());
        FrameworkControl.edit(2, revision(), "mob:minecraft:zombie", "ep_bonus", 300.0, "op");
        // Raising the bonus from 200 to 300 adds only the difference, so aura goes from base+100
        // to base+150 instead of adding another 150.
        EntityOverrides.applyMobEP(zombie);
        assertEquals(aura + 150, zombie.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue());
        FrameworkControl.edit(2, revision(), "mob:minecraft:zombie", "ep_bonus", null, "op");
        // Removing the bonus takes the applied amount back off, which leaves the base aura and a
        // recorded applied EP of 0.
        EntityOverrides.applyMobEP(zombie);
        assertEquals(aura, zombie.getAttribute(TensuraAttributes.MAX_AURA).getBaseValue());
        assertEquals(0, zombie.frameworkControl$getAppliedEP());
    }

    @Test
    void masteryAndLearningGainsAreScaledByTheirMultipliers() throws Exception {
        var zombie = new GameFixture.LedgerZombie();
        var skill = (TensuraSkill) SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:black_flame"));
        ManasSkillInstance instance = skill.createDefaultInstance();
        FrameworkControl.edit(2, revision(), "skill:tensura:black_flame", "mastery_multiplier", 2.0, "op");
        Changeable<Double> gain = Changeable.of(2.0);
        // Firing the mastery event runs the mod's listener, which multiplies the gain in place:
        // 2.0 × 2 = 4.0.
        SkillEvents.SKILL_MASTERY.invoker().mastery(instance, zombie, gain);
        assertEquals(4.0, gain.get());
        FrameworkControl.edit(2, revision(), "skill:tensura:black_flame", "learning_multiplier", 3.0, "op");
        Changeable<Double> points = Changeable.of(2.0);
        // The learning event scales its points the same way: 2.0 × 3 = 6.0.
        TensuraSkillEvents.SKILL_LEARNING.invoker().learn(instance, zombie, 0, 1, points);
        assertEquals(6.0, points.get());
        // Both multipliers are cleared so later tests see the skill's gains unscaled.
        FrameworkControl.edit(2, revision(), "skill:tensura:black_flame", "mastery_multiplier", null, "op");
        FrameworkControl.edit(2, revision(), "skill:tensura:black_flame", "learning_multiplier", null, "op");
    }
}
