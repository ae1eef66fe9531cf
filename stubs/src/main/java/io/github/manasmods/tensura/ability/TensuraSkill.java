// Stand-in for Tensura's io.github.manasmods.tensura.ability.TensuraSkill: a skill with learning points and Aura/Magicule costs per mode.
package io.github.manasmods.tensura.ability;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.config.ability.AbilityConfig;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.handler.AbilityHandler;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class TensuraSkill extends ManasSkill {
    public static final AbilityConfig BASE_CONFIG = ConfigRegistry.getConfig(AbilityConfig.class);
    private final double auraCost, magiculeCost;

    static { AbilityHandler.init(); }

    public TensuraSkill(int modes, double auraCost, double magiculeCost) {
        super(modes);
        this.auraCost = auraCost;
        this.magiculeCost = magiculeCost;
    }

    @Override public ManasSkillInstance createDefaultInstance() { return new TensuraSkillInstance(this); }

    public TensuraSkillInstance createLearningInstance(LivingEntity entity) {
        TensuraSkillInstance instance = (TensuraSkillInstance) createDefaultInstance();
        instance.setMastery(getAcquirementMastery(entity));
        return instance;
    }

    public int getAcquirementMastery(LivingEntity entity) { return -BASE_CONFIG.Learning.learningPointRequirement; }

    public double getLearningPointRequirement(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return BASE_CONFIG.Learning.learningPointRequirement;
    }

    public float getLearningCostMultiplier(int mode) { return 1.0F; }

    // Learning towards acquisition: negative mastery rises to 0, where the skill is acquired.
    public boolean addLearnPoint(ManasSkillInstance instance, LivingEntity entity, int mode, double points) {
        if (instance.getMastery() >= 0) return false;
        Changeable<Double> value = Changeable.of(points);
        if (TensuraSkillEvents.SKILL_LEARNING.invoker().learn(instance, entity, mode, 0, value).isFalse()) return false;
        instance.setMastery(Math.min(0, instance.getMastery() + value.get()));
        return true;
    }

    // Learning of one mode: the points are kept in the instance tag under the mode id.
    public void learnMode(ManasSkillInstance instance, LivingEntity entity, int mode, double points, boolean notify) {
        String key = getModeId(instance, mode);
        Changeable<Double> value = Changeable.of(points);
        if (TensuraSkillEvents.SKILL_LEARNING.invoker().learn(instance, entity, mode, 1, value).isFalse()) return;
        instance.getOrCreateTag().putDouble(key, instance.getOrCreateTag().getDouble(key) + value.get());
        instance.markDirty();
    }

    public String getModeId(ManasSkillInstance instance, int mode) { return "mode_" + mode; }

    public Component getModeName(ManasSkillInstance instance, int mode) {
        ResourceLocation id = getRegistryName();
        return Component.translatable("tensura.skill.mode." + (id == null ? "unknown" : id.getPath()) + "." + getModeId(instance, mode));
    }

    @Override public int getMaxMastery() { return 100; }

    // Same shape as ManasSkill's: the second isMastered check decides the mastered reward.
    @Override
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double points) {
        if (isMastered(instance, entity)) return;
        Changeable<Double> gain = Changeable.of(points);
        if (SkillEvents.SKILL_MASTERY.invoker().mastery(instance, entity, gain).isFalse()) return;
        instance.setMastery(Math.min(instance.getMastery() + gain.get(), this.getMaxMastery()));
        if (isMastered(instance, entity)) instance.onSkillMastered(entity);
        instance.markDirty();
    }

    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) { return auraCost; }

    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return instance.getTag() != null && instance.getTag().getBoolean("NoMagiculeCost") ? 0 : magiculeCost;
    }

    // Dispatcher: the costs of the mode times the call multiplier, paid by the payer below.
    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, int mode, float costMultiplier) {
        double aura = getAuraCost(entity, instance, mode) * costMultiplier;
        double magicule = getMagiculeCost(entity, instance, mode) * costMultiplier;
        return isOutOfEnergy(entity, instance, aura, magicule);
    }

    // Payer: true when the entity cannot pay; otherwise the energy is spent.
    public boolean isOutOfEnergy(LivingEntity entity, ManasSkillInstance instance, double aura, double magicule) {
        return EnergyHelper.isOutOfEnergy(entity, aura, magicule);
    }
}
