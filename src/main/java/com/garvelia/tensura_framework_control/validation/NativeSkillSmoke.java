/*
 * Runs an opt-in check on a live server that cooldown rules from the framework replace the
 * cooldowns real registered skills assign, and that clearing a rule brings the native value back.
 * A no-AI zombie learns skills and drives the pressed, held, released, passive-tick and
 * failed-activation paths, asserting exact cooldowns after each rule change. Every rule edit goes
 * through change, which remembers the first prior value per entry and property. The finally block
 * replays those values in reverse and discards every non-player entity not present at the start. A
 * failed check throws AssertionError, which ends the run but still triggers that cleanup.
 */
package com.garvelia.tensura_framework_control.validation;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.mixin.FrameworkControlAttributeAccess;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;

public final class NativeSkillSmoke {
    /**
     * Identifies one rule value by entry and property; record equality lets it serve as a map key,
     * so repeated edits of one cooldown share a slot.
     */
    private record Field(String entry, String property) {}

    private NativeSkillSmoke() {}

    public static void run(MinecraftServer server) throws Exception {
        // Refuses to run unless the JVM was started with this boolean system property set to true.
        if (!Boolean.getBoolean("tensura_framework_control.smoke")) throw new IllegalStateException("Native skill smoke is opt-in only");
        // UUIDs of entities that existed before the run; cleanup discards only entities outside
        // this set.
        Set<UUID> original = new HashSet<>();
        server.overworld().getAllEntities().forEach(v -> original.add(v.getUUID()));
        // Insertion order is kept so rollback can undo changes in the reverse of the order they
        // were first made.
        var previous = new LinkedHashMap<Field, Double>();
        Zombie owner = EntityType.ZOMBIE.create(server.overworld());
        if (owner == null) throw new AssertionError("No smoke owner");
        // No AI keeps the owner from moving or acting between casts, and persistence keeps it from
        // despawning mid-run.
        owner.setNoAi(true);
        owner.setPersistenceRequired();
        owner.setPos(server.overworld().getSharedSpawnPos().getCenter().add(0, 3, 0));
        try {
            // addFreshEntity returning false fails the run before any skill is learned.
            check(server.overworld().addFreshEntity(owner), "native skill owner initialized");
            energy(owner);
            pressed(owner, previous);
            heldAndReleased(owner, previous);
            passive(owner, previous);
            bulk(owner, previous);
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_NATIVE_SKILL_PASS pressed held released passive bulk countdown reset");
        } finally {
            // Each field holds its pre-run value, since change stores only the first one; a null
            // prior value clears the rule again.
            var rollback = new ArrayList<>(previous.keySet());
            Collections.reverse(rollback);
            for (var field : rollback) edit(field, previous.get(field));
            // Iterates over a copied list because discard changes the level's entity collection.
            for (var created : new ArrayList<>(entities(server))) if (!original.contains(created.getUUID()) && !(created instanceof Player)) created.discard();
        }
    }

    private static List<Entity> entities(MinecraftServer server) {
        var result = new ArrayList<Entity>();
        server.overworld().getAllEntities().forEach(result::add);
        return result;
    }

    /**
     * Looks the skill up by id, builds a default instance tagged NoMagiculeCost, and fails unless
     * the owner's skill storage accepts it; callers then drive casts through the returned
     * instance.
     */
    private static ManasSkillInstance learned(Zombie owner, String id) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
        if (skill == null) throw new AssertionError("Missing actual registered skill: " + id);
        var instance = skill.createDefaultInstance();
        instance.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        check(SkillAPI.getSkillsFrom(owner).learnSkill(instance, Component.empty()), "native storage learns " + id);
        return instance;
    }

    /**
     * Records the native cooldowns of modes 1 and 3, overrides them to 7 and 11, and checks both
     * the overrides and the timer countdown. In the loop, the first tick takes mode 3 from 11 to
     * 10 and mode 1 from 7 to 6, which is i - 4; mode 1 stays at 0 from i = 4 down.
     */
    private static void pressed(Zombie owner, Map<Field, Double> previous) throws Exception {
        var skill = learned(owner, "tensura:black_flame");
        skill.onPressed(owner, 0, 1);
        int ball = skill.getCoolDown(1);
        skill.onPressed(owner, 0, 3);
        int flare = skill.getCoolDown(3);
        check(ball > 0 && flare > 0, "real pressed modes provide positive native CD");
        change(previous, skill, 1, 7d); change(previous, skill, 3, 11d); skill.setCoolDowns(0);
        energy(owner);
        skill.onPressed(owner, 0, 1);
        skill.onPressed(owner, 0, 3);
        check(skill.getCoolDown(1) == 7 && skill.getCoolDown(3) == 11 && skill.getCoolDown(0) == 0, "real pressed mode overrides are independent");
        context(skill, 1, "pressed"); context(skill, 3, "pressed");
        for (int i = 10; i >= 0; i--) {
            timers(owner);
            check(skill.getCoolDown(3) == i && skill.getCoolDown(1) == Math.max(0, i - 4), "native framework timer decrements once " + i);
        }
        // A zero override must win even though the native cast would set a positive cooldown.
        change(previous, skill, 1, 0d); energy(owner);
        skill.onPressed(owner, 0, 1);
        check(skill.getCoolDown(1) == 0, "real cast can override positive CD to zero");
        // Passing null removes the rules, so the next casts must reproduce the cooldowns captured
        // first.
        change(previous, skill, 1, null); change(previous, skill, 3, null); energy(owner);
        skill.onPressed(owner, 0, 1);
        skill.onPressed(owner, 0, 3);
        check(skill.getCoolDown(1) == ball && skill.getCoolDown(3) == flare, "real pressed casts restore original CD after reset");
    }

    /**
     * Uses the aura shield skill in mode 0: a held call creates a shield whose entity id is read
     * from the ShieldEntity tag, and setting its health to zero makes the next held call fail and
     * assign a cooldown. Overrides of 13 for held and 17 for release are checked, then the rule is
     * cleared and release must restore the native held cooldown.
     */
    private static void heldAndReleased(Zombie owner, Map<Field, Double> previous) throws Exception {
        var skill = learned(owner, "tensura:aura_shield");
        energy(owner);
        check(skill.onHeld(owner, 0, 0), "real held callback creates shield");
        var entity = owner.level().getEntity(skill.getOrCreateTag().getInt("ShieldEntity"));
        if (!(entity instanceof ShieldEntity shield)) throw new AssertionError("Native Aura Shield was not created");
        shield.setHealth(0f);
        check(!skill.onHeld(owner, 1, 0), "real broken shield interrupts held callback");
        int heldNative = skill.getCoolDown(0);
        check(heldNative > 0, "native held interruption assigns CD");
        change(previous, skill, 0, 13d); skill.setCoolDown(0, 0);
        check(!skill.onHeld(owner, 1, 0) && skill.getCoolDown(0) == 13, "real held CD override");
        context(skill, 0, "held");
        // Restores shield health and zeroes the cooldown before the release override, so 17 can
        // only come from the rule.
        shield.setHealth(10f); skill.setCoolDown(0, 0); change(previous, skill, 0, 17d);
        skill.onRelease(owner, 2, 0, 0);
        check(skill.getCoolDown(0) == 17, "real release CD override");
        context(skill, 0, "released");
        change(previous, skill, 0, null); skill.setCoolDown(0, 0);
        // Writes the shield's id back into the tag before the final release.
        skill.getOrCreateTag().putInt("ShieldEntity", shield.getId());
        skill.onRelease(owner, 2, 0, 0);
        check(skill.getCoolDown(0) == heldNative, "real release restores native CD");
        shield.discard();
    }

    /**
     * Activates Titanification, forces expiry by setting activatedDuration to 5 before a tick, and
     * checks the 19 override. The hook's observation must be positive but below the first native
     * cooldown, since it should record the value assigned on expiry rather than a timer left
     * running. After clearing the rule, expiry must assign that observed value again.
     */
    private static void passive(Zombie owner, Map<Field, Double> previous) throws Exception {
        var skill = learned(owner, "tensura:titanification");
        skill.onPressed(owner, 0, 0);
        int native_ = skill.getCoolDown(0);
        check(native_ > 0 && skill.canTick(owner), "native Titanification activation");
        change(previous, skill, 0, 19d); skill.getOrCreateTag().putInt("activatedDuration", 5);
        skill.onTick(owner);
        check(skill.getCoolDown(0) == 19 && !skill.canTick(owner), "real passive expiration overrides reassignment");
        context(skill, 0, "passive");
        var observed = FrameworkHooks.observed(skill.getSkillId().toString(), 0);
        check(observed != null && observed > 0 && observed < native_, "passive CD observation records assignment, not remaining timer");
        change(previous, skill, 0, null); skill.setCoolDown(0, 0); skill.onPressed(owner, 0, 0);
        skill.getOrCreateTag().putInt("activatedDuration", 5); skill.onTick(owner);
        check(skill.getCoolDown(0) == observed, "real passive CD reset restores native value");
    }

    /**
     * Learns a three-mode skill, puts it in ability slot 0 and starts a hold that must fail on an
     * unmet prerequisite. That failure writes the same native cooldown to all three modes.
     * Distinct overrides 5, 7 and 9 must each land on their own mode, mastery must not change, and
     * clearing all three rules must restore the shared native value.
     */
    private static void bulk(Zombie owner, Map<Field, Double> previous) throws Exception {
        ManasSkill registered = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:create_greater_undead"));
        if (!(registered instanceof TensuraSkill skill)) throw new AssertionError("Missing Greater Undead magic");
        ManasSkillInstance instance = skill.createLearningInstance(owner);
        check(instance.getModes() == 3 && SkillAPI.getSkillsFrom(owner).learnSkill(instance, Component.empty()), "native multi-mode learning fixture");
        TensuraStorages.getAbilityFrom(owner).setAbilitySlot(0, skill, 0);
        double mastery = instance.getMastery();
        check(!SkillAPI.getSkillsFrom(owner).startHoldSkill(instance, 0, 0), "native activation rejects unmet prerequisite");
        int native_ = instance.getCoolDown(0);
        check(native_ > 0 && instance.getCoolDown(1) == native_ && instance.getCoolDown(2) == native_, "native prerequisite failure writes all cooldown modes");
        change(previous, instance, 0, 5d); change(previous, instance, 1, 7d); change(previous, instance, 2, 9d);
        instance.setCoolDowns(0);
        check(!SkillAPI.getSkillsFrom(owner).startHoldSkill(instance, 0, 0), "native activation still checks prerequisite");
        check(instance.getCoolDown(0) == 5 && instance.getCoolDown(1) == 7 && instance.getCoolDown(2) == 9, "native bulk assignment applies each mode's own CD rule");
        check(instance.getMastery() == mastery, "failed native prerequisite cannot rewrite learning progress");
        for (int mode = 0; mode < 3; mode++) change(previous, instance, mode, null);
        instance.setCoolDowns(0);
        check(!SkillAPI.getSkillsFrom(owner).startHoldSkill(instance, 0, 0) && instance.getCoolDown(0) == native_ && instance.getCoolDown(1) == native_ && instance.getCoolDown(2) == native_, "native bulk assignment restores original rule after reset");
    }

    /**
     * Calls the storage's static checkSkillTimers through reflection, as a null receiver marks, to
     * advance skill timers without waiting for server ticks.
     */
    private static void timers(Zombie owner) throws Exception {
        var type = Class.forName("io.github.manasmods.manascore.skill.impl.SkillStorage");
        Method method = type.getDeclaredMethod("checkSkillTimers", LivingEntity.class, Skills.class);
        method.setAccessible(true); method.invoke(null, owner, SkillAPI.getSkillsFrom(owner));
    }

    /**
     * Raises the base of both maximum-energy attributes to 1e6 through the mixin accessor and
     * marks them dirty, then fills current aura and magicule to 1e6, so casts are not refused for
     * lack of energy.
     */
    private static void energy(Zombie owner) {
        for (Holder<Attribute> attribute : List.of(TensuraAttributes.MAX_AURA, TensuraAttributes.MAX_MAGICULE)) {
            AttributeInstance instance = owner.getAttribute(attribute);
            if (instance == null) throw new AssertionError("Missing native energy attribute");
            FrameworkControlAttributeAccess access = (FrameworkControlAttributeAccess) instance;
            access.frameworkControl$base(1e6); access.frameworkControl$dirty();
        }
        IExistence existence = TensuraStorages.getExistenceFrom(owner);
        existence.setAura(1e6); existence.setMagicule(1e6); existence.markDirty();
    }

    /**
     * Requires the context recorded by the hook for this skill and mode to contain
     * "scope=<scope>;", proving the cooldown came through the expected callback.
     */
    private static void context(ManasSkillInstance skill, int mode, String scope) {
        var observed = FrameworkHooks.observedContext(skill.getSkillId().toString(), mode);
        check(observed != null && observed.contains("scope=" + scope + ";"), "native CD context identifies " + scope);
    }

    /**
     * Rule key is "skill:<id>" with property "cd.<mode>"; only the first prior value is stored, so
     * later edits of the same cooldown never overwrite the value rollback needs.
     */
    private static void change(Map<Field, Double> previous, ManasSkillInstance skill, int mode, Double value) throws Exception {
        var field = new Field("skill:" + skill.getSkillId(), "cd." + mode);
        if (!previous.containsKey(field)) previous.put(field, FrameworkControl.rules().get(field.entry(), field.property()));
        edit(field, value);
    }

    /**
     * Passes the revision read at call time along with the edit source label; a null value clears
     * the rule.
     */
    private static void edit(Field field, Double value) throws Exception { FrameworkControl.edit(2, FrameworkControl.rules().revision(), field.entry(), field.property(), value, "native-skill-smoke"); }
    /**
     * Logs each passing check by name, giving a trace of how far a failed run got.
     */
    private static void check(boolean condition, String name) { if (!condition) throw new AssertionError(name); FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", name); }
}
