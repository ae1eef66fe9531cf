/*
 * Exercises the framework's race-attribute overrides against real Tensura possession, evolution,
 * race reset and NBT save/load on a live server player, failing with an AssertionError at the
 * first broken expectation. run drives a fixed sequence of rule edits, each followed by a refresh
 * or a native race action. After each step it compares the player's attack-damage modifier under
 * the default race id with an amount derived from highAttack. change records the original rule
 * value for each entry the first time that entry is edited, and the finally block replays those
 * originals in reverse so the shared rule set ends as it began.
 */
package com.garvelia.tensura_framework_control.validation;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.framework.RaceOverrideState;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.ability.skill.intrinsic.PossessionSkill;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.race.TensuraRace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.core.registries.BuiltInRegistries;

final class NativeRaceSmoke {
    private NativeRaceSmoke() {
    }

    /**
     * Steps depend on the modifier and ledger left by earlier steps, so their order cannot be
     * changed freely; the whole run is refused unless the JVM system property is set to true.
     */
    static void run(ServerPlayer player) throws Exception {
        if (!Boolean.getBoolean("tensura_framework_control.link.smoke")) {
            throw new IllegalStateException("Opt-in only");
        }
        // The zombie serves as the possession source whose stats are copied onto the player, and
        // near the end it becomes a fresh race owner for the birth checks.
        Zombie source = EntityType.ZOMBIE.create(player.serverLevel());
        if (source == null) {
            throw new AssertionError("Missing possession source");
        }
        // Insertion-ordered so that the finally block can restore the originals in reverse order
        // of their first change.
        Map<String, Double> previous = new LinkedHashMap<>();
        // Rule property key: the "attribute." prefix followed by the attack-damage registry id;
        // every rule edit here targets this one property.
        String property = "attribute." + BuiltInRegistries.ATTRIBUTE.getKey(Attributes.ATTACK_DAMAGE.value());
        ManasRace human = RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:human"));
        ManasRace enlightened = RaceAPI.getRaceRegistry().get(ResourceLocation.parse("tensura:enlightened_human"));
        if (human == null || enlightened == null) {
            throw new AssertionError("Missing actual Human evolution");
        }
        try {
            source.setNoAi(true);
            source.setPos(player.position().add(3.0, 0.0, 0.0));
            check(player.serverLevel().addFreshEntity(source),
                    "possession fixture enters native world lifecycle");
            // Sets a value 100 above the larger race template so possession-copied stats cannot
            // match either race's own modifier; templates of 1.0 and 3.0 would give 103.0.
            double highAttack = Math.max(
                    human.getAttributeModifiers().get(Attributes.ATTACK_DAMAGE).amount(),
                    enlightened.getAttributeModifiers().get(Attributes.ATTACK_DAMAGE).amount()) + 100.0D;
            String entry = "race:" + enlightened.getRegistryName();
            String humanEntry = "race:" + human.getRegistryName();
            // Cast through the mixin interface so that the source's base value can be written
            // directly.
            FrameworkControlAttributeAccess sourceAccess =
                    (FrameworkControlAttributeAccess) source.getAttribute(Attributes.ATTACK_DAMAGE);
            // The source's base is the player's base plus highAttack, and the next check expects
            // the copy to land as a modifier of exactly highAttack under the default race id.
            sourceAccess.frameworkControl$base(highAttack + player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE));
            // Marks the instance dirty so the new base is used when the value is next computed.
            sourceAccess.frameworkControl$dirty();
            PossessionSkill.copyStatsAndSkills(source, player, 1_000_000.0D, 1_000_000.0D);
            ResourceLocation id = TensuraRace.DEFAULT_RACE_ID;
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack,
                    "real Possession copies a higher native same-ID modifier");
            // No rule exists for either race yet, so the refresh must leave the possessed value
            // untouched and record no ledger.
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack
                    && state(player).isEmpty(), "empty rules preserve native Possession stats without creating a ledger");
            check(RaceHelper.evolveRace(player, enlightened, false, true),
                    "real native race evolution executes");
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack
                    && state(player).isEmpty(), "empty rules preserve the higher modifier retained by native evolution");
            // Resetting to Human sets up an evolution whose old race carries a rule of its own.
            check(RaceAPI.getRaceFrom(player).setRace(human, false),
                    "native Human assignment prepares covered evolution");
            PossessionSkill.copyStatsAndSkills(source, player, 1_000_000.0D, 1_000_000.0D);
            // The Human rule of highAttack + 500 is active while evolving; the expected result is
            // still highAttack with an empty ledger, so the old race's override must not follow
            // into the new race.
            change(previous, humanEntry, property, highAttack + 500.0D);
            EntityOverrides.refreshRace(player);
            check(RaceHelper.evolveRace(player, enlightened, false, true),
                    "native evolution executes with old race override active");
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack
                    && state(player).isEmpty(), "native evolution preserves genuine old stats without carrying old race override to new race");
            // A null value withdraws the rule.
            change(previous, humanEntry, property, null);
            check(RaceAPI.getRaceFrom(player).setRace(human, false),
                    "native Human assignment prepares two covered races");
            PossessionSkill.copyStatsAndSkills(source, player, 1_000_000.0D, 1_000_000.0D);
            change(previous, humanEntry, property, highAttack + 500.0D);
            EntityOverrides.refreshRace(player);
            // The Enlightened rule is added after the refresh and before evolution, so evolution
            // itself must apply it: the expected amount is highAttack + 600, not + 500.
            change(previous, entry, property, highAttack + 600.0D);
            check(RaceHelper.evolveRace(player, enlightened, false, true),
                    "native evolution executes with both race rules active");
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount()
                    == highAttack + 600.0D,
                    "native evolution applies only the new race override after all native stat preservation");
            // Withdrawing the new race's rule must bring back the highAttack kept by native
            // evolution, not the Human rule's value.
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack
                    && state(player).isEmpty(), "new race withdrawal restores native evolved stats instead of old configured stats");
            change(previous, humanEntry, property, null);
            change(previous, entry, property, highAttack + 1.0D);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount()
                    == highAttack + 1.0D, "explicit override controls the chosen native dynamic attribute");
            // Save and reload while an override is active, so the recorded native baseline must
            // survive NBT for the withdrawal below to restore highAttack.
            CompoundTag saved = player.saveWithoutId(new CompoundTag());
            player.load(saved);
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack
                            && state(player).isEmpty(),
                    "NBT-loaded race override withdrawal restores actual higher native baseline");
            // A native copy now happens while an override is active: the source is raised to
            // highAttack + 10, the override of highAttack + 2 must win after refresh, and
            // withdrawal must expose highAttack + 10.
            change(previous, entry, property, highAttack + 2.0D);
            EntityOverrides.refreshRace(player);
            sourceAccess.frameworkControl$base(highAttack + 10.0D + player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE));
            sourceAccess.frameworkControl$dirty();
            PossessionSkill.copyStatsAndSkills(source, player, 1_000_000.0D, 1_000_000.0D);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack + 2.0D,
                    "active override reapplies after a legitimate native update");
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == highAttack + 10.0D,
                    "withdrawal restores newly copied native value instead of an old template");
            // The native copy writes highAttack + 20, equal to the active override, just before
            // saving; after reload and withdrawal the value must still be highAttack + 20, so an
            // unchanged write must still count as native.
            change(previous, entry, property, highAttack + 20.0D);
            EntityOverrides.refreshRace(player);
            sourceAccess.frameworkControl$base(highAttack + 20.0D + player.getAttributeBaseValue(Attributes.ATTACK_DAMAGE));
            sourceAccess.frameworkControl$dirty();
            PossessionSkill.copyStatsAndSkills(source, player, 1_000_000.0D, 1_000_000.0D);
            saved = player.saveWithoutId(new CompoundTag());
            player.load(saved);
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount()
                            == highAttack + 20.0D,
                    "same-value native write immediately before save survives NBT and withdrawal");
            // With the modifier removed the native state is absent; overriding to 20 and
            // withdrawing must remove it again instead of leaving 20.
            AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
            attribute.removeModifier(id);
            change(previous, entry, property, 20.0D);
            EntityOverrides.refreshRace(player);
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            check(attribute.getModifier(id) == null,
                    "withdrawal restores a genuinely absent native modifier");
            // A transient native modifier of 30 is overridden to 40 and saved; after reload and
            // withdrawal its amount must be 30 again.
            attribute.addTransientModifier(new AttributeModifier(id, 30.0D, AttributeModifier.Operation.ADD_VALUE));
            change(previous, entry, property, 40.0D);
            EntityOverrides.refreshRace(player);
            saved = player.saveWithoutId(new CompoundTag());
            player.load(saved);
            change(previous, entry, property, null);
            EntityOverrides.refreshRace(player);
            attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
            // Tag type 10 selects compound entries in the saved modifier list; none may carry this
            // id, so the restored modifier must stay transient rather than be saved.
            check(attribute.getModifier(id).amount() == 30.0D
                            && attribute.save().getList("modifiers", 10).stream()
                            .noneMatch(tag -> ((CompoundTag) tag).getString("id").equals(id.toString())),
                    "saved ledger restores native transient permanence after withdrawal");
            // The Enlightened rule of 50 stays active while the player is reset to Human, whose
            // fresh template must appear with an empty ledger.
            change(previous, entry, property, 50.0D);
            EntityOverrides.refreshRace(player);
            check(RaceAPI.getRaceFrom(player).setRace(human, false),
                    "native race reset assigns fresh native modifiers");
            EntityOverrides.refreshRace(player);
            check(state(player).isEmpty() && player.getAttribute(Attributes.ATTACK_DAMAGE)
                    .getModifier(id).equals(human.getAttributeModifiers()
                            .get(Attributes.ATTACK_DAMAGE).create()),
                    "new race cannot inherit old override baseline");
            change(previous, entry, property, null);
            // Human's template amount, the baseline for the same-race reset and birth checks.
            double birth = human.getAttributeModifiers().get(Attributes.ATTACK_DAMAGE).amount();
            // The rule of birth + 6 is active during a same-race reset, so native initialization
            // runs first and the rule must be reapplied after it.
            change(previous, humanEntry, property, birth + 6.0D);
            EntityOverrides.refreshRace(player);
            check(RaceAPI.getRaceFrom(player).setRace(human, false),
                    "native same-race reset executes under an active rule");
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == birth + 6.0D,
                    "same-race reset reapplies its rule only after native initialization");
            change(previous, humanEntry, property, null);
            EntityOverrides.refreshRace(player);
            check(player.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == birth
                    && state(player).isEmpty(), "same-race reset withdrawal restores the fresh native template");
            // The rule exists before the zombie has ever held a race, and setRace without any
            // refresh must already apply birth + 5.
            change(previous, humanEntry, property, birth + 5.0D);
            check(RaceAPI.getRaceFrom(source).setRace(human, false),
                    "native new race assignment initializes birth fixture");
            check(source.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount()
                    == birth + 5.0D, "pre-existing race override applies before new owner's first tick");
            change(previous, humanEntry, property, null);
            EntityOverrides.refreshRace(source);
            check(source.getAttribute(Attributes.ATTACK_DAMAGE).getModifier(id).amount() == birth,
                    "new owner's withdrawal restores untouched native birth template");
            // Logged only after every check above has passed.
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_RACE_BASELINE_PASS possession evolution covered_evolution dynamic same_value_save absent transient nbt reset birth");
        } finally {
            // Each entry appears once in the map, so every touched entry gets its original value
            // back; edit skips entries that already match.
            List<String> keys = new ArrayList<>(previous.keySet());
            Collections.reverse(keys);
            try {
                for (String entry : keys) {
                    edit(entry, property, previous.get(entry));
                }
            } finally {
                // Nested finally so that the fixture is discarded even when restoring a rule
                // throws.
                source.discard();
            }
        }
    }

    /**
     * Reads the player's race-override ledger through the mixin interface; an empty ledger means
     * no override is recorded.
     */
    private static RaceOverrideState state(ServerPlayer player) {
        return ((FrameworkControlEntityState) player).frameworkControl$raceOverrides();
    }

    /**
     * Only the first change to an entry stores its value, so later edits cannot overwrite the
     * original; humanEntry is edited several times but its snapshot is taken once.
     */
    private static void change(
            Map<String, Double> previous, String entry, String property, Double value
    ) throws Exception {
        if (!previous.containsKey(entry)) {
            previous.put(entry, FrameworkControl.rules().get(entry, property));
        }
        edit(entry, property, value);
    }

    /**
     * Compares with the current rule first and submits an edit only on a real difference, passing
     * the revision read at that moment.
     */
    private static void edit(String entry, String property, Double value) throws Exception {
        if (!Objects.equals(FrameworkControl.rules().get(entry, property), value)) {
            FrameworkControl.edit(
                    2,
                    FrameworkControl.rules().revision(),
                    entry,
                    property,
                    value,
                    "native-race-baseline-smoke"
            );
        }
    }

    /**
     * Throws with the label as message, so a failed run names the first broken expectation; each
     * pass is logged under the same label.
     */
    private static void check(boolean condition, String label) {
        if (!condition) {
            throw new AssertionError(label);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }
}
