// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.ManasSkill: a registered skill with mastery and activation hooks.
package io.github.manasmods.manascore.skill.api;

import io.github.manasmods.manascore.network.api.util.Changeable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ManasSkill {
    private final int modes;

    public ManasSkill(int modes) { this.modes = modes; }

    public ResourceLocation getRegistryName() { return SkillAPI.getSkillRegistry().getId(this); }

    public Component getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "skill.unregistered" : "skill." + id.getNamespace() + "." + id.getPath());
    }

    public ResourceLocation getSkillIcon() {
        ResourceLocation id = getRegistryName();
        return id == null ? null : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/skill/" + id.getPath() + ".png");
    }

    public ManasSkillInstance createDefaultInstance() { return new ManasSkillInstance(this); }

    public int getModes() { return modes; }

    public int getMaxMastery() { return 100; }

    public boolean isMastered(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= getMaxMastery(); }

    // The second isMastered check decides whether the mastered reward fires.
    public void addMasteryPoint(ManasSkillInstance instance, LivingEntity entity, double points) {
        if (isMastered(instance, entity)) return;
        Changeable<Double> gain = Changeable.of(points);
        if (SkillEvents.SKILL_MASTERY.invoker().mastery(instance, entity, gain).isFalse()) return;
        instance.setMastery(Math.min(instance.getMastery() + gain.get(), getMaxMastery()));
        if (isMastered(instance, entity)) instance.onSkillMastered(entity);
        instance.markDirty();
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return false; }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return false; }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {}

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {}

    public void onTick(ManasSkillInstance instance, LivingEntity entity) {}

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {}

    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) { return false; }

    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {}

    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {}
}
