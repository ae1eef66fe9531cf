// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.ManasSkillInstance: one learned skill's state (mastery, cooldowns, toggle, tag) with NBT.
package io.github.manasmods.manascore.skill.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ManasSkillInstance {
    private final ManasSkill skill;
    private double mastery;
    private final List<Integer> cooldowns;
    private boolean toggled;
    private int removeTime = -1;
    private CompoundTag tag;
    private Skills owningStorage;

    public ManasSkillInstance(ManasSkill skill) {
        this.skill = skill;
        this.cooldowns = new ArrayList<>(Collections.nCopies(Math.max(1, skill.getModes()), 0));
    }

    public ManasSkill getSkill() { return skill; }

    public ResourceLocation getSkillId() { return skill.getRegistryName(); }

    public int getModes() { return skill.getModes(); }

    public double getMastery() { return mastery; }

    public void setMastery(double mastery) { this.mastery = mastery; markDirty(); }

    public int getMaxMastery() { return skill.getMaxMastery(); }

    public boolean isMastered(LivingEntity entity) { return skill.isMastered(this, entity); }

    public void setCoolDown(int seconds, int mode) {
        if (mode >= 0 && mode < cooldowns.size()) { cooldowns.set(mode, seconds); markDirty(); }
    }

    public void setCoolDowns(int seconds) { for (int mode = 0; mode < cooldowns.size(); mode++) setCoolDown(seconds, mode); }

    public int getCoolDown(int mode) { return mode >= 0 && mode < cooldowns.size() ? cooldowns.get(mode) : 0; }

    public void decreaseCoolDown(int amount, int mode) { setCoolDown(Math.max(0, getCoolDown(mode) - amount), mode); }

    public List<Integer> getCooldownList() { return cooldowns; }

    public void setCoolDownList(List<Integer> values) {
        for (int mode = 0; mode < cooldowns.size(); mode++) cooldowns.set(mode, mode < values.size() ? values.get(mode) : 0);
        markDirty();
    }

    public boolean isToggled() { return toggled; }

    public void setToggled(boolean toggled) { this.toggled = toggled; markDirty(); }

    public boolean canBeToggled(LivingEntity entity) { return skill.canBeToggled(this, entity); }

    public boolean canTick(LivingEntity entity) { return skill.canTick(this, entity); }

    public void onToggleOn(LivingEntity entity) { skill.onToggleOn(this, entity); }

    public void onToggleOff(LivingEntity entity) { skill.onToggleOff(this, entity); }

    public void onTick(LivingEntity entity) { skill.onTick(this, entity); }

    public void onPressed(LivingEntity entity, int keyNumber, int mode) { skill.onPressed(this, entity, keyNumber, mode); }

    public boolean onHeld(LivingEntity entity, int heldTicks, int mode) { return skill.onHeld(this, entity, heldTicks, mode); }

    public void onRelease(LivingEntity entity, int heldTicks, int keyNumber, int mode) { skill.onRelease(this, entity, heldTicks, keyNumber, mode); }

    public void onSkillMastered(LivingEntity entity) { skill.onSkillMastered(this, entity); }

    public int getRemoveTime() { return removeTime; }

    public void setRemoveTime(int removeTime) { this.removeTime = removeTime; markDirty(); }

    public boolean isTemporarySkill() { return removeTime > 0; }

    public CompoundTag getTag() { return tag; }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    public void markDirty() { if (owningStorage != null) owningStorage.markDirty(); }

    public Skills getOwningStorage() { return owningStorage; }

    public boolean hasOwningStorage() { return owningStorage != null; }

    public void setOwningStorage(Skills storage) { this.owningStorage = storage; }

    public CompoundTag serialize(CompoundTag nbt) {
        nbt.putDouble("Mastery", mastery);
        nbt.putIntArray("CooldownList", cooldowns.stream().mapToInt(Integer::intValue).toArray());
        nbt.putBoolean("Toggled", toggled);
        nbt.putInt("RemoveTime", removeTime);
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }

    public void deserialize(CompoundTag nbt) {
        mastery = nbt.getDouble("Mastery");
        int[] values = nbt.getIntArray("CooldownList");
        for (int mode = 0; mode < cooldowns.size(); mode++) cooldowns.set(mode, mode < values.length ? values[mode] : 0);
        toggled = nbt.getBoolean("Toggled");
        removeTime = nbt.contains("RemoveTime") ? nbt.getInt("RemoveTime") : -1;
        tag = nbt.contains("tag", 10) ? nbt.getCompound("tag").copy() : null;
    }

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("skill", String.valueOf(getSkillId()));
        return serialize(nbt);
    }

    public static ManasSkillInstance fromNBT(CompoundTag nbt) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(nbt.getString("skill")));
        if (skill == null) throw new IllegalArgumentException("Unknown skill " + nbt.getString("skill"));
        ManasSkillInstance instance = skill.createDefaultInstance();
        instance.deserialize(nbt);
        return instance;
    }

    public ManasSkillInstance copy() { return fromNBT(toNBT()); }
}
