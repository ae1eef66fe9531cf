/*
 * Decides whether configurable energy costs may apply to a Tensura skill and computes them.
 * support() checks by reflection that the skill keeps the common energy dispatch. paymentCost()
 * looks up fixed and multiplier rules under "skill:<id>" for each channel and mode and hands them
 * to SkillEnergyCosts. Every replaced cost is recorded in a shared map that observed() reads until
 * clear(). rejectMagicBeforeWeaponPayment() separately checks aura for Magic skills that have a
 * rule.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.rule.Rules;

import dev.architectury.platform.Platform;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;

public final class SkillEnergyHooks {
    private SkillEnergyHooks() {
    }

    public enum Channel {
        AURA("energy_aura"),
        MAGICULE("energy_magicule");

        private final String key;

        Channel(String key) {
            this.key = key;
        }

        /**
         * Rule field for one mode: AURA with mode 2 gives energy_aura.2, and multiplierField gives
         * energy_aura_multiplier.2.
         */
        public String field(int mode) {
            return key + "." + mode;
        }

        public String multiplierField(int mode) {
            return key + "_multiplier." + mode;
        }
    }

    /**
     * Verdict on whether cost rules apply to a skill class, with a reason key explaining it.
     */
    public record Support(boolean supported, String reason) {
    }

    public record Observation(
            double nativeCost,
            double paymentBase,
            float callMultiplier,
            String context) {
    }

    private record Key(String skill, int mode, Channel channel) {
    }

    private static final Map<Key, Observation> OBSERVED = new ConcurrentHashMap<>();

    /**
     * Computed once per class. The mode-based isOutOfEnergy dispatcher must be the one declared on
     * TensuraSkill, and the cost-based payment overload must come from TensuraSkill or Magic. A
     * missing method or linkage failure marks the class unavailable.
     */
    private static final ClassValue<Support> DECLARED_SUPPORT =
            new ClassValue<>() {
                @Override
                protected Support computeValue(Class<?> type) {
                    try {
                        Class<?> dispatcher = type.getMethod(
                                "isOutOfEnergy",
                                LivingEntity.class, ManasSkillInstance.class, int.class, float.class)
                                .getDeclaringClass();
                        if (dispatcher != TensuraSkill.class) {
                            return new Support(
                                    false, "tensura_framework_control.energy.custom_dispatcher");
                        }
                        Class<?> payment = type.getMethod(
                                "isOutOfEnergy",
                                LivingEntity.class, ManasSkillInstance.class, double.class, double.class)
                                .getDeclaringClass();
                        if (payment != TensuraSkill.class
                                && payment != Magic.class) {
                            return new Support(
                                    false, "tensura_framework_control.energy.custom_payment");
                        }
                        return new Support(
                                true, "tensura_framework_control.energy.common_payment_only");
                    } catch (ReflectiveOperationException | LinkageError unavailable) {
                        return new Support(
                                false, "tensura_framework_control.energy.unavailable");
                    }
                }
            };

    /**
     * With the mysticism mod loaded, a skill must implement the bridge and report a replacement
     * bridge. That check runs on every call, while the class check is cached.
     */
    public static Support support(TensuraSkill skill) {
        if (Platform.isModLoaded("mysticism")
                && (!(skill instanceof FrameworkControlEnergyBridge bridge)
                || !bridge.frameworkControl$hasReplacementEnergyBridge())) {
            return new Support(false,
                    "tensura_framework_control.energy.replaced_dispatcher");
        }
        return DECLARED_SUPPORT.get(skill.getClass());
    }

    public static Observation observed(
            String skill, int mode, Channel channel) {
        return OBSERVED.get(new Key(skill, mode, channel));
    }

    /**
     * Returns true, meaning reject, when a managed Magic skill costs more aura than the entity
     * has. It is false on the client, with infinite materials, for modes outside 0 to 127, for a
     * mismatched instance or unsupported skill, and for non-positive or non-finite costs.
     */
    public static boolean rejectMagicBeforeWeaponPayment(
            TensuraSkill skill,
            LivingEntity entity,
            ManasSkillInstance instance,
            int mode,
            double auraCost) {
        if (entity.level().isClientSide || entity.hasInfiniteMaterials()
                || mode < 0 || mode >= 128
                || instance.getSkill() != skill || !support(skill).supported()
                || auraCost <= 0.0 || !Double.isFinite(auraCost)) return false;
        try {
            // Only skills whose payment overload is declared by Magic itself are checked.
            if (skill.getClass().getMethod("isOutOfEnergy",
                    LivingEntity.class, ManasSkillInstance.class, double.class, double.class)
                    .getDeclaringClass() != Magic.class) return false;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return false;
        }

        String key = "skill:" + instance.getSkillId();
        Rules rules = FrameworkControl.rules();
        boolean managed = false;
        // A skill is managed when either channel has a fixed or multiplier rule for this mode.
        for (Channel channel : Channel.values()) {
            if (rules.get(key, channel.field(mode)) != null
                    || rules.get(key, channel.multiplierField(mode)) != null) {
                managed = true;
                break;
            }
        }
        if (!managed) return false;

        // A remove time of -3 scales the cost by the unlearnt cost multiplier from the Magic
        // config.
        double required = instance.getRemoveTime() == -3
                ? auraCost * Magic.MAGIC_CONFIG.unlearntCostMultiplier : auraCost;
        if (required <= 0.0 || !Double.isFinite(required)) return false;
        // Negating >= makes a NaN aura reject too. Example: aura 30 against a requirement of 50
        // leaves -20, so the call rejects.
        return !(TensuraStorages.getExistenceFrom(entity).getAura() - required >= 0.0);
    }

    /**
     * Starts from the skill's own aura cost. callMultiplier is only recorded in the observation
     * and is never applied to the returned value.
     */
    public static double replacementAuraCost(
            TensuraSkill skill,
            LivingEntity entity,
            ManasSkillInstance instance,
            int mode,
            float callMultiplier) {
        return paymentCost(skill, entity, instance, mode, callMultiplier,
                Channel.AURA, skill.getAuraCost(entity, instance, mode));
    }

    public static double replacementMagiculeCost(
            TensuraSkill skill,
            LivingEntity entity,
            ManasSkillInstance instance,
            int mode,
            float callMultiplier) {
        return paymentCost(skill, entity, instance, mode, callMultiplier,
                Channel.MAGICULE, skill.getMagiculeCost(entity, instance, mode));
    }

    /**
     * The guards return the native cost without recording anything. A malformed rule warns once
     * per skill and field, then falls back to the native cost. Otherwise an observation is
     * recorded, even when no rule exists and the native cost passes through.
     */
    public static double paymentCost(
            TensuraSkill skill,
            LivingEntity entity,
            ManasSkillInstance instance,
            int mode,
            float callMultiplier,
            Channel channel,
            double nativeCost) {
        if (entity.level().isClientSide || entity.hasInfiniteMaterials()
                || mode < 0 || mode >= 128
                || instance.getSkill() != skill || !support(skill).supported())
            return nativeCost;

        String id = instance.getSkillId().toString();
        Rules rules = FrameworkControl.rules();
        Double fixed = rules.get("skill:" + id, channel.field(mode));
        Double multiplier = rules.get("skill:" + id, channel.multiplierField(mode));
        double effective;
        try {
            effective = SkillEnergyCosts.paymentBase(nativeCost, fixed, multiplier);
        } catch (IllegalArgumentException malformed) {
            FrameworkControl.warnOnce(
                    "energy:" + id + "/" + channel.field(mode), malformed);
            return nativeCost;
        }
        // The stage is learning while mastery is negative.
        String context = "stage=" + (instance.getMastery() < 0
                ? "learning" : "mastery")
                + "; progress=" + instance.getMastery()
                + "; native_cost=" + nativeCost
                + "; payment_base=" + effective
                + "; call_multiplier=" + callMultiplier
                + "; time=" + Instant.now();
        OBSERVED.put(new Key(id, mode, channel),
                new Observation(nativeCost, effective, callMultiplier, context));
        return effective;
    }

    public static void clear() {
        OBSERVED.clear();
    }
}
