/*
 * Drives a real server player through Tensura's native kill and Predator swallow energy logic
 * while framework rule overrides are active, and asserts the results match what the native
 * handlers produce when called directly. run refuses to start unless the server is a disposable
 * loopback test world. It then snapshots the player and the existing entity UUIDs and runs the
 * race, preparation, baseline kill, bonus kill and devour steps in that order. Every expectation
 * goes through check, which logs a pass line or throws, so the first mismatch aborts the remaining
 * steps. Expected values come from calling the native handler, reading the player, and rolling the
 * player back with PlayerState before the real action runs.
 */
package com.garvelia.tensura_framework_control.validation;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.JsonOps;
import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.EntityOverrides;
import com.garvelia.tensura_framework_control.framework.FrameworkControlEntityState;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAdvancementsAccess;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlStatsAccess;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.magic.beam.PredatorMistProjectile;
import io.github.manasmods.tensura.handler.DeathHandler;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;

/** Real-player verification of kill and Predator swallow EP calculations. */
public final class NativeCombatSmoke {
    /**
     * Rule entry for the cow used as the kill and swallow target; every ep_bonus edit in this
     * class goes through this entry.
     */
    private static final String ENTRY = "mob:minecraft:cow";
    private static final String PREDATOR = "tensura:predator";

    private NativeCombatSmoke() {
    }

    public static void run(ServerPlayer player) throws Exception {
        String world = player.server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize()
                .getFileName().toString();
        if (!Boolean.getBoolean("tensura_framework_control.link.smoke")
                || !world.startsWith("framework-control-") || !player.server.isDedicatedServer()
                || !player.server.getLocalIp().equals("127.0.0.1")) {
            throw new IllegalStateException(
                    "Native combat smoke requires the explicit loopback disposable world");
        }

        // These snapshots are taken before any step runs, so the finally blocks can roll back even
        // when a step throws partway through.
        PlayerState original = new PlayerState(player);
        Set<UUID> originalEntities = new HashSet<>();
        player.serverLevel().getAllEntities().forEach(entity -> originalEntities.add(entity.getUUID()));
        // May be null when the entry has no ep_bonus, and edit(oldBonus) writes that null back
        // unchanged.
        Double oldBonus = FrameworkControl.rules().get(ENTRY, "ep_bonus");
        try {
            // playerRace restores its own player snapshot when it ends, so prepare's raised energy
            // bases are set afterwards and apply only to the kill and devour steps.
            playerRace(player);
            prepare(player);
            kill(player, false);
            kill(player, true);
            devour(player);
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_COMBAT_PASS kill baseline bonus "
                    + "predator native_formula");
        } finally {
            // Nested try/finally makes each cleanup run even if the previous one throws: the rule
            // is restored first, then the player, then the entity sweep.
            try {
                edit(oldBonus);
            } finally {
                try {
                    original.restore(player);
                } finally {
                    // Entities are collected into a list first, so discarding them does not modify
                    // the collection being walked.
                    List<Entity> spawned = new ArrayList<>();
                    player.serverLevel().getAllEntities().forEach(spawned::add);
                    for (Entity entity : spawned) {
                        // Only entities whose UUID was absent at the start are removed, such as
                        // the cows from target and the Predator mist; players are never discarded.
                        if (!originalEntities.contains(entity.getUUID())
                                && !(entity instanceof Player)) {
                            entity.discard();
                        }
                    }
                }
            }
        }
    }

    /**
     * Key for one rule property; record equality lets change record each field's prior value only
     * once.
     */
    private record RuleField(String entry, String property) {
    }

    /**
     * Sets the native Human race on the player, then edits its Aura and Magicule ranges and its
     * attack-damage modifier through rules. It checks that the race and attribute see each edit
     * while the player's energy stays fixed, then resets the rules and expects everything back. It
     * keeps its own player snapshot and rule ledger, both restored in finally.
     */
    private static void playerRace(ServerPlayer player) throws Exception {
        PlayerState original = new PlayerState(player);
        Map<RuleField, Double> previous = new LinkedHashMap<>();
        try {
            ManasRace definition = RaceAPI.getRaceRegistry().get(
                    ResourceLocation.parse("tensura:human"));
            if (!(definition instanceof DefaultRace race)) {
                throw new AssertionError("Missing native Human race fixture");
            }
            // setRace must report success; the false argument is passed as is.
            check(RaceAPI.getRaceFrom(player).setRace(race, false),
                    "native race storage initializes the real player fixture");
            ManasRace.AttributeTemplate template = race
                    .getAttributeModifiers().get(Attributes.ATTACK_DAMAGE);
            AttributeInstance attribute = player.getAttribute(Attributes.ATTACK_DAMAGE);
            // The race's attack-damage template gives the modifier id, and that modifier must
            // already be on the player before any edit, or the refresh checks below would prove
            // nothing.
            if (template == null || attribute == null
                    || attribute.getModifier(template.id()) == null) {
                throw new AssertionError("Missing real player non-EP race attack modifier");
            }

            // Energy before any edit; compared three times below to show that range edits, reload,
            // attribute edits and reset never reroll current or base Aura/Magicule.
            Energy energy = Energy.read(player);
            Pair<Double, Double> auraRange = race.getBaseAuraRange();
            Pair<Double, Double> magiculeRange = race.getBaseMagiculeRange();
            String entry = "race:" + race.getRegistryName();
            // Each min is raised by 10 and each max by 20, so an ordered range stays ordered. For
            // example, a range of (100, 200) becomes (110, 220).
            change(previous, entry, "aura_max", auraRange.getSecond() + 20.0);
            change(previous, entry, "aura_min", auraRange.getFirst() + 10.0);
            change(previous, entry, "magicule_max", magiculeRange.getSecond() + 20.0);
            change(previous, entry, "magicule_min", magiculeRange.getFirst() + 10.0);
            // Checked before reload, so the race object must already read the edited rule values.
            check(close(race.getBaseAuraRange().getFirst(), auraRange.getFirst() + 10.0)
                    && close(race.getBaseAuraRange().getSecond(), auraRange.getSecond() + 20.0)
                    && close(race.getBaseMagiculeRange().getFirst(),
                    magiculeRange.getFirst() + 10.0)
                    && close(race.getBaseMagiculeRange().getSecond(),
                    magiculeRange.getSecond() + 20.0),
                    "real player race interfaces expose changed Aura and Magicule ranges");

            // Reload plus a tick is the point where a reroll could happen; energy must still equal
            // the snapshot.
            FrameworkControl.reload();
            EntityOverrides.tick(player);
            check(Energy.read(player).equals(energy),
                    "race range edits and reload preserve existing player current and base "
                            + "Aura/Magicule");

            // Rule property name is "attribute." followed by the registry id of attack damage.
            String property = "attribute."
                    + BuiltInRegistries.ATTRIBUTE.getKey(Attributes.ATTACK_DAMAGE.value());
            double initialAmount = attribute.getModifier(template.id()).amount();
            double initialValue = attribute.getValue();
            // The override is the current modifier amount plus 1; for example, 2.0 becomes 3.0,
            // which the tick should apply.
            change(previous, entry, property, initialAmount + 1.0);
            EntityOverrides.tick(player);
            // The effective value must also change, showing that the attribute was recomputed and
            // not just that the modifier amount was stored.
            check(close(attribute.getModifier(template.id()).amount(), initialAmount + 1.0)
                    && !close(attribute.getValue(), initialValue),
                    "real player's non-EP race modifier and effective attack attribute refresh");
            // List tag type 10 is the NBT compound type; the modifier id must appear in the saved
            // form, so the override persists.
            check(attribute.save().getList("modifiers", 10).stream()
                            .anyMatch(tag -> ((CompoundTag) tag).getString("id").equals(template.id()
                                    .toString())),
                    "real player race override remains a saved permanent modifier");
            check(Energy.read(player).equals(energy),
                    "non-EP race attribute edit preserves player current and base Aura/Magicule");

            // Called again in finally; the second call changes nothing because restoreRules skips
            // fields already at their old value.
            restoreRules(previous);
            EntityOverrides.tick(player);
            // Reset must return both the modifier amount and the effective value to their initial
            // numbers, and the ranges to the exact original pairs.
            check(close(attribute.getModifier(template.id()).amount(), initialAmount)
                            && close(attribute.getValue(), initialValue)
                            && race.getBaseAuraRange().equals(auraRange)
                            && race.getBaseMagiculeRange().equals(magiculeRange)
                            && Energy.read(player).equals(energy),
                    "real player race rule reset restores attributes and ranges without "
                            + "rerolling EP");
            // Runs with race rules back at their prior values and the Human race still set, before
            // this method's player snapshot is restored.
            NativeRaceSmoke.run(player);
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_PLAYER_RACE_PASS range current_ep "
                    + "base_ep attribute permanent reset");
        } finally {
            try {
                restoreRules(previous);
            } finally {
                original.restore(player);
            }
        }
    }

    /**
     * Stores a field's prior value only on its first edit, so editing the same field twice still
     * restores the value from before the first edit. Each edit passes the revision read just
     * before it.
     */
    private static void change(Map<RuleField, Double> previous, String entry, String property,
                               Double value) throws Exception {
        RuleField field = new RuleField(entry, property);
        if (!previous.containsKey(field)) {
            previous.put(field, FrameworkControl.rules().get(entry, property));
        }
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), entry, property, value,
                "native-player-race-smoke");
    }

    /**
     * LinkedHashMap keeps edit order, and reversing it undoes edits from last to first. Fields
     * already equal to their saved value are skipped, and a saved null is written back as null.
     */
    private static void restoreRules(Map<RuleField, Double> previous) throws Exception {
        List<RuleField> fields = new ArrayList<>(previous.keySet());
        Collections.reverse(fields);
        for (RuleField field : fields) {
            Double value = previous.get(field);
            if (!Objects.equals(FrameworkControl.rules().get(field.entry(), field.property()),
                    value)) {
                FrameworkControl.edit(2, FrameworkControl.rules().revision(), field.entry(),
                        field.property(), value, "native-player-race-smoke");
            }
        }
    }

    /**
     * Spawns a cow, optionally gives it an ep_bonus of 200, and computes the expected player
     * energy by calling DeathHandler directly, then rolling the player back. A real player attack
     * then kills the cow, and the player's max Aura and Magicule must match that expectation.
     */
    private static void kill(ServerPlayer player, boolean bonus) throws Exception {
        // The bonus is cleared first, so the cow spawns with native values and
        // originalAP/originalMP are its unmodified bases.
        edit(null);
        Cow target = target(player);
        double originalAP = target.getAttributeBaseValue(TensuraAttributes.MAX_AURA);
        double originalMP = target.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE);
        // Native gain with the false flag; used only to confirm that the bonus raises what the
        // helper sees.
        double nativeEP = EnergyHelper.getEPGain(target, player, false);
        if (bonus) {
            edit(200.0);
            EntityOverrides.applyMobEP(target);
            // An ep_bonus of 200 must split into +100 Aura and +100 Magicule; for example, bases
            // 50/50 become 150/150, with the applied EP recorded as exactly 200.
            check(close(target.getAttributeBaseValue(TensuraAttributes.MAX_AURA), originalAP + 100.0)
                            && close(target.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE),
                            originalMP + 100.0)
                            && ((FrameworkControlEntityState) target).frameworkControl$getAppliedEP()
                            == 200.0,
                    "kill fixture adds exactly 100 Aura and 100 Magicule");
            check(EnergyHelper.getEPGain(target, player, false) > nativeEP,
                    "native EP helper sees the monster's extra EP");
        }

        // Snapshot before the direct handler call, so the real kill below starts from exactly the
        // same player state.
        PlayerState before = new PlayerState(player);
        Energy starting = Energy.read(player);
        DeathHandler.gainEPEntity(player, target, nativeDeathGain(target, player));
        Energy expected = Energy.read(player);
        before.restore(player);
        // At least one max must grow; otherwise, matching it against the real kill would prove
        // nothing.
        check(expected.maxAP() > starting.maxAP() || expected.maxMP() > starting.maxMP(),
                "native kill expectation grants positive EP");

        // 1,000,000 damage is far above a cow's health; hurt must return true and the cow must be
        // dead afterwards.
        check(target.hurt(target.damageSources().playerAttack(player), 1_000_000.0F)
                && !target.isAlive(), "real player attack kills the target");
        Energy actual = Energy.read(player);
        check(close(actual.maxAP(), expected.maxAP()) && close(actual.maxMP(), expected.maxMP()),
                "real " + (bonus ? "bonus" : "baseline")
                        + " kill uses Tensura's original reduced gain, split, alignment and caps");

        // Player, cow and bonus are rolled back, so the next kill run starts clean.
        before.restore(player);
        target.discard();
        edit(null);
    }

    /**
     * Teaches the player Predator, casts it to get a mist, and builds the expected
     * kill-plus-swallow result by calling DeathHandler and the private devourTarget directly. It
     * then resets the player and cow and lets the real hitEntity kill and devour the cow,
     * comparing player energy, corpse energy, species ledger and stomach. Finally, a second
     * swallow must add nothing.
     */
    private static void devour(ServerPlayer player) throws Exception {
        ManasSkill skill = SkillAPI.getSkillRegistry()
                .get(ResourceLocation.parse(PREDATOR));
        if (skill == null) {
            throw new AssertionError("Missing native Predator skill");
        }
        ManasSkillInstance predator = skill.createDefaultInstance();
        // Set on the instance before it is learned.
        predator.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        check(SkillAPI.getSkillsFrom(player).learnSkill(predator, Component.empty()),
                "real player learns the Predator fixture");
        // The crouch flag is set explicitly so the press does not depend on prior input;
        // PlayerState restores the original flag.
        player.setShiftKeyDown(false);
        predator.onPressed(player, 0, 0);
        PredatorMistProjectile mist = null;
        // If several mists owned by the player exist, the last one found is used.
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (entity instanceof PredatorMistProjectile candidate
                    && candidate.getOwner() == player) {
                mist = candidate;
            }
        }
        if (mist == null) {
            throw new AssertionError("Real Predator cast did not create its mist");
        }

        // Make the native hit lethal.
        mist.setDamage(1_000_000.0F);
        // Bonus cleared before spawning so the cow starts native, then 200 applied. Health 1 means
        // any hit is lethal.
        edit(null);
        Cow target = target(player);
        edit(200.0);
        EntityOverrides.applyMobEP(target);
        target.setHealth(1.0F);
        // Saved so the cow can be reloaded to this exact state after the expected run drains it.
        CompoundTag targetBefore = target.saveWithoutId(new CompoundTag());
        PlayerState before = new PlayerState(player);
        Energy starting = Energy.read(player);

        // The expected path mirrors a lethal hit in order: kill gain through DeathHandler, health
        // set to 0, then the private devourTarget with target and player.
        Method swallow = PredatorMistProjectile.class.getDeclaredMethod("devourTarget",
                LivingEntity.class, LivingEntity.class);
        swallow.setAccessible(true);
        DeathHandler.gainEPEntity(player, target, nativeDeathGain(target, player));
        target.setHealth(0.0F);
        swallow.invoke(mist, target, player);
        Energy expected = Energy.read(player);
        Energy expectedTarget = Energy.read(target);
        // Copied because the live tag is replaced when the player is restored; the copy is
        // compared after the real hit.
        CompoundTag expectedTag = predator(player).getOrCreateTag().copy();
        check(TensuraStorages.getExistenceFrom(target).isSkippingEPDrop(),
                "native swallow consumes corpse EP");
        check(expectedTag.getCompound("predationList").getBoolean("minecraft:cow")
                        && expectedTag.getDouble("MpStomach") > 0.0,
                "native swallow records species and stores the remaining EP");
        // Both sides are reset. invulnerableTime is zeroed so Minecraft's damage invulnerability
        // window does not block the real hit.
        before.restore(player);
        target.load(targetBefore);
        target.invulnerableTime = 0;

        // The mist gets the instance from the restored player, so the real hit updates the same
        // skill data that is read afterwards.
        mist.setSkill(predator(player));
        Method hit = PredatorMistProjectile.class.getDeclaredMethod("hitEntity",
                Entity.class, EntityEvents.ProjectileHitResult.class);
        hit.setAccessible(true);
        // hitEntity is private, returns a Boolean, and must both succeed and leave the cow dead.
        check((Boolean) hit.invoke(mist, target, EntityEvents.ProjectileHitResult.DEFAULT)
                && !target.isAlive(), "real Predator projectile kills and devours target");
        Energy actual = Energy.read(player);
        Energy actualTarget = Energy.read(target);
        CompoundTag actualTag = predator(player).getOrCreateTag();
        check(close(actual.maxAP(), expected.maxAP()) && close(actual.maxMP(), expected.maxMP())
                        && close(actual.ap(), expected.ap()) && close(actual.mp(), expected.mp()),
                "lethal Predator hit preserves Tensura's original kill and swallowing energy "
                        + "calculations");
        // The corpse must be drained exactly as in the direct run, with the same species list and
        // stomach amount.
        check(close(actualTarget.maxAP(), expectedTarget.maxAP())
                        && close(actualTarget.maxMP(), expectedTarget.maxMP())
                        && TensuraStorages.getExistenceFrom(target).isSkippingEPDrop()
                        && actualTag.getCompound("predationList")
                        .equals(expectedTag.getCompound("predationList"))
                        && close(actualTag.getDouble("MpStomach"),
                        expectedTag.getDouble("MpStomach")),
                "real Predator hit preserves corpse drain, native species ledger and stomach EP");
        check(actual.maxMP() > starting.maxMP(),
                "real swallow of extra-EP monster increases player capacity");

        // A second swallow of the same already-listed cow must leave max energy and MpStomach
        // unchanged.
        double stomach = actualTag.getDouble("MpStomach");
        swallow.invoke(mist, target, player);
        Energy repeated = Energy.read(player);
        check(close(repeated.maxAP(), actual.maxAP()) && close(repeated.maxMP(), actual.maxMP())
                        && close(predator(player).getOrCreateTag().getDouble("MpStomach"),
                        stomach),
                "native Predator species ledger prevents repeated corpse max-EP gain");

        // Cleanup leaves Predator unlearned through the restore and removes the cow and mist.
        before.restore(player);
        target.discard();
        mist.discard();
        edit(null);
    }

    /**
     * Gain with the true flag, multiplied by the EP gain game rule; for example, a gain of 50 with
     * multiplier 2 passes 100 to gainEPEntity.
     */
    private static double nativeDeathGain(LivingEntity target, ServerPlayer player) {
        return EnergyHelper.getEPGain(target, player, true)
                * target.level().getGameRules().getInt(
                        TensuraGameRules.EP_GAIN_MULTIPLIER);
    }

    /**
     * Looks up the learned instance fresh each time; it throws if the player no longer has
     * Predator.
     */
    private static ManasSkillInstance predator(ServerPlayer player) {
        ManasSkill skill = SkillAPI.getSkillRegistry()
                .get(ResourceLocation.parse(PREDATOR));
        return SkillAPI.getSkillsFrom(player).getSkill(skill).orElseThrow();
    }

    /**
     * Spawns a persistent cow without AI, two blocks along +x from the player. It must enter the
     * world and carry positive native EP that is not marked as skipped.
     */
    private static Cow target(ServerPlayer player) {
        Cow target = EntityType.COW.create(player.serverLevel());
        if (target == null) {
            throw new AssertionError("Missing cow fixture");
        }
        target.setNoAi(true);
        target.setPersistenceRequired();
        target.setPos(player.position().add(2.0, 0.0, 0.0));
        check(player.serverLevel().addFreshEntity(target), "native target initialization completes");
        check(!TensuraStorages.getExistenceFrom(target).isSkippingEPDrop()
                        && EnergyHelper.getEPGain(target, player, false) > 0.0,
                "target has genuine initialized native EP");
        return target;
    }

    /**
     * Sets the player's max Aura and Magicule bases to 1000 and both gain attributes to 100
     * through the accessor, with a dirty call after each. It then fills current Aura and Magicule
     * to the resulting max values.
     */
    private static void prepare(ServerPlayer player) {
        for (Holder<Attribute> holder : List.of(TensuraAttributes.MAX_AURA,
                TensuraAttributes.MAX_MAGICULE)) {
            AttributeInstance attribute = player.getAttribute(holder);
            if (attribute == null) {
                throw new AssertionError("Missing native player energy");
            }
            FrameworkControlAttributeAccess access =
                    (FrameworkControlAttributeAccess) attribute;
            access.frameworkControl$base(1_000.0);
            access.frameworkControl$dirty();
        }
        for (Holder<Attribute> holder : List.of(TensuraAttributes.AURA_GAIN,
                TensuraAttributes.MAGICULE_GAIN)) {
            AttributeInstance attribute = player.getAttribute(holder);
            if (attribute == null) {
                throw new AssertionError("Missing native player EP gain attribute");
            }
            FrameworkControlAttributeAccess access =
                    (FrameworkControlAttributeAccess) attribute;
            access.frameworkControl$base(100.0);
            access.frameworkControl$dirty();
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        // Reads the values after the dirty calls, so current energy matches the new max.
        existence.setAura(player.getAttributeValue(TensuraAttributes.MAX_AURA));
        existence.setMagicule(player.getAttributeValue(TensuraAttributes.MAX_MAGICULE));
        existence.markDirty();
    }

    /**
     * Skips the edit when the value is already set, so no new revision is made; null is written as
     * is.
     */
    private static void edit(Double value) throws Exception {
        if (Objects.equals(FrameworkControl.rules().get(ENTRY, "ep_bonus"), value)) {
            return;
        }
        FrameworkControl.edit(2, FrameworkControl.rules().revision(), ENTRY, "ep_bonus", value,
                "native-combat-smoke");
    }

    /**
     * Holds the base values of the max attributes, not their modified values, plus current Aura
     * and Magicule; record equality compares all four exactly.
     */
    private record Energy(double maxAP, double maxMP, double ap, double mp) {
        static Energy read(LivingEntity entity) {
            IExistence existence = TensuraStorages.getExistenceFrom(entity);
            return new Energy(entity.getAttributeBaseValue(TensuraAttributes.MAX_AURA),
                    entity.getAttributeBaseValue(TensuraAttributes.MAX_MAGICULE),
                    existence.getAura(), existence.getMagicule());
        }
    }

    /**
     * Snapshot of everything the steps may change on the player: NBT, statistics, advancement
     * progress, and the advancement manager's visible, changed, root, selected and first-packet
     * state.
     */
    private static final class PlayerState {
        private final CompoundTag nbt;
        private final Map<Stat<?>, Integer> stats;
        private final Map<AdvancementHolder, AdvancementProgress> progress;
        private final Set<AdvancementHolder> visible;
        private final Set<AdvancementHolder> changed;
        private final Set<AdvancementNode> roots;
        private final AdvancementHolder selected;
        private final boolean firstPacket;
        private final boolean crouching;

        PlayerState(ServerPlayer player) throws Exception {
            // Restore loads a further copy, so one snapshot can be restored several times, as kill
            // and devour do.
            nbt = player.saveWithoutId(new CompoundTag()).copy();
            stats = new HashMap<>(NativeCombatSmoke.statMap(player));
            progress = NativeCombatSmoke.copyProgress(NativeCombatSmoke.progressMap(player));
            FrameworkControlAdvancementsAccess advancements =
                    (FrameworkControlAdvancementsAccess) player.getAdvancements();
            visible = new HashSet<>(advancements.frameworkControl$visible());
            changed = new HashSet<>(advancements.frameworkControl$changed());
            roots = new HashSet<>(advancements.frameworkControl$roots());
            selected = advancements.frameworkControl$selected();
            firstPacket = advancements.frameworkControl$firstPacket();
            crouching = player.isShiftKeyDown();
        }

        /**
         * Stats and advancement progress are cleared and refilled in place, because the accessors
         * return the live maps held by the player.
         */
        void restore(ServerPlayer player) throws Exception {
            player.load(nbt.copy());
            player.setShiftKeyDown(crouching);
            Map<Stat<?>, Integer> liveStats = NativeCombatSmoke.statMap(player);
            liveStats.clear();
            liveStats.putAll(stats);
            player.getStats().markAllDirty();

            // Listening stops before progress is replaced, and listeners are registered again
            // afterwards against the restored progress.
            player.getAdvancements().stopListening();
            FrameworkControlAdvancementsAccess advancements =
                    (FrameworkControlAdvancementsAccess) player.getAdvancements();
            Map<AdvancementHolder, AdvancementProgress> liveProgress = NativeCombatSmoke.progressMap(player);
            liveProgress.clear();
            liveProgress.putAll(NativeCombatSmoke.copyProgress(progress));
            NativeCombatSmoke.restoreSet(advancements.frameworkControl$visible(), visible);
            NativeCombatSmoke.restoreSet(advancements.frameworkControl$changed(), changed);
            NativeCombatSmoke.restoreSet(advancements.frameworkControl$roots(), roots);
            advancements.frameworkControl$selected(selected);
            advancements.frameworkControl$firstPacket(firstPacket);
            advancements.frameworkControl$registerListeners(
                    player.server.getAdvancements());
            NativeCombatSmoke.check(liveStats.equals(stats), "fixture player statistics restored");
        }
    }

    /**
     * Returns the live backing map; callers mutate it directly.
     */
    private static Map<Stat<?>, Integer> statMap(ServerPlayer player) throws Exception {
        return ((FrameworkControlStatsAccess) player.getStats()).frameworkControl$stats();
    }

    private static Map<AdvancementHolder, AdvancementProgress> progressMap(ServerPlayer player)
            throws Exception {
        return ((FrameworkControlAdvancementsAccess) player.getAdvancements()).frameworkControl$progress();
    }

    /**
     * Deep-copies progress through a JSON codec round trip. update reattaches each advancement's
     * requirements, which the encoded form does not carry. Restore copies again, so the snapshot
     * is never handed out as a live object.
     */
    private static Map<AdvancementHolder, AdvancementProgress> copyProgress(Map<AdvancementHolder, AdvancementProgress> original) {
        Map<AdvancementHolder, AdvancementProgress> result = new HashMap<>();
        original.forEach((holder, progress) -> {
            JsonElement encoded = AdvancementProgress.CODEC.encodeStart(JsonOps.INSTANCE, progress)
                    .getOrThrow();
            AdvancementProgress copy = AdvancementProgress.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow();
            copy.update(holder.value().requirements());
            result.put(holder, copy);
        });
        return result;
    }

    /**
     * Refills in place, so the manager keeps its own set object.
     */
    private static <T> void restoreSet(Set<T> live, Set<T> saved) {
        live.clear();
        live.addAll(saved);
    }

    /**
     * Tolerance is the larger of 1e-7 and 1e-10 times |expected|; for example, expected 1000
     * allows 1e-7, and expected 1e10 allows 1.0.
     */
    private static boolean close(double actual, double expected) {
        return Math.abs(actual - expected) <= Math.max(1.0e-7, Math.abs(expected) * 1.0e-10);
    }

    /**
     * Throws with the label on failure; on success it logs the label under a fixed marker.
     */
    private static void check(boolean condition, String label) {
        if (!condition) {
            throw new AssertionError(label);
        }
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", label);
    }
}
