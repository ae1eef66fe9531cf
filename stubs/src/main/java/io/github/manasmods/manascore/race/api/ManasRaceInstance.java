// Stand-in for ManasCore's io.github.manasmods.manascore.race.api.ManasRaceInstance: an entity's race with its tag and obtained intrinsic skills.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class ManasRaceInstance {
    private final ManasRace race;
    private final Set<ManasSkill> obtainedIntrinsicSkills = new LinkedHashSet<>();
    private CompoundTag tag;

    public ManasRaceInstance(ManasRace race) { this.race = race; }

    public ManasRace getRace() { return race; }

    public ResourceLocation getRaceId() { return race.getRegistryName(); }

    public List<ManasSkill> getIntrinsicSkills(LivingEntity entity) { return new ArrayList<>(race.getIntrinsicSkills(this, entity)); }

    public boolean isIntrinsicSkill(LivingEntity entity, ManasSkill skill) {
        return obtainedIntrinsicSkills.contains(skill) || getIntrinsicSkills(entity).contains(skill);
    }

    public void learnIntrinsicSkills(LivingEntity entity) { race.learnIntrinsicSkills(this, entity); }

    public Collection<ManasSkill> getObtainedIntrinsicSkills() { return Set.copyOf(obtainedIntrinsicSkills); }

    public void addIntrinsicSkill(ManasSkill skill) { obtainedIntrinsicSkills.add(skill); markDirty(); }

    public boolean removeIntrinsicSkill(ManasSkill skill) { return obtainedIntrinsicSkills.remove(skill); }

    public CompoundTag getTag() { return tag; }

    public CompoundTag getOrCreateTag() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    // Synchronisation to clients is not part of the stand-in.
    public void markDirty() {}

    public CompoundTag toNBT() {
        CompoundTag nbt = new CompoundTag();
        nbt.putString("race", String.valueOf(getRaceId()));
        ListTag skills = new ListTag();
        for (ManasSkill skill : obtainedIntrinsicSkills) skills.add(StringTag.valueOf(String.valueOf(skill.getRegistryName())));
        nbt.put("IntrinsicSkills", skills);
        if (tag != null) nbt.put("tag", tag.copy());
        return nbt;
    }
}
