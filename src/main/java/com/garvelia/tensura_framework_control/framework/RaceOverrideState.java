/*
 * Tracks, for the entity's current race, the attribute modifiers this code has installed, and the
 * modifier that each one replaced, so the earlier one can be put back. refresh installs a
 * configured amount as a permanent modifier under the template's id. release, and refresh with no
 * configured value, remove that modifier and restore the earlier one. A modifier is restored only
 * while the live modifier is still the very object that was applied, so changes made by others in
 * between are left alone. race drops the ledger when the race string changes, and save and load
 * keep entries across reloads.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.FrameworkControl;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;

public final class RaceOverrideState {
    public static final String KEY = "tensura_framework_control_race_overrides";

    private String race = "";
    private final Map<ResourceLocation, Entry> entries = new LinkedHashMap<>();

    /**
     * nativeModifier is what held the id before the override, or null. nativePermanent says
     * whether it was a saved modifier. applied is the installed value, and appliedReference is the
     * live object read back right after install, used for identity checks.
     */
    private static final class Entry {
        AttributeModifier nativeModifier;
        AttributeModifier applied;
        AttributeModifier appliedReference;
        boolean nativePermanent;

        Entry(AttributeModifier nativeModifier, boolean nativePermanent,
              AttributeModifier applied, AttributeModifier appliedReference) {
            this.nativeModifier = nativeModifier;
            this.nativePermanent = nativePermanent;
            this.applied = applied;
            this.appliedReference = appliedReference;
        }
    }

    public boolean isEmpty() {
        return this.entries.isEmpty();
    }

    public void clear() {
        this.entries.clear();
        this.race = "";
    }

    /**
     * A race change empties the ledger without touching any attribute, so installed modifiers stay
     * on the entity.
     */
    public void race(String currentRace) {
        if (this.race.equals(currentRace))
            return;
        this.entries.clear();
        this.race = currentRace;
    }

    /**
     * Attributes that are no longer registered, or that the owner lacks, are skipped, but the
     * ledger is cleared in every case.
     */
    public void release(LivingEntity owner) {
        this.entries.forEach((attributeId, entry) -> {
            AttributeInstance instance = BuiltInRegistries.ATTRIBUTE.getHolder(attributeId)
                    .map(owner::getAttribute).orElse(null);
            if (instance == null)
                return;
            AttributeModifier current = instance.getModifier(entry.applied.id());
            // Both reference identity and value equality are required, so an equal modifier that
            // someone else re-added is not removed.
            if (current == entry.appliedReference && Objects.equals(current, entry.applied))
                restore(instance, entry);
        });
        clear();
    }

    private static void restore(AttributeInstance instance, Entry entry) {
        instance.removeModifier(entry.applied.id());
        if (entry.nativeModifier != null) {
            // The native modifier is put back as permanent or transient, matching how it was
            // found.
            if (entry.nativePermanent)
                instance.addPermanentModifier(entry.nativeModifier);
            else
                instance.addTransientModifier(entry.nativeModifier);
        }
    }

    public void refresh(ResourceLocation attributeId, AttributeInstance instance,
                        AttributeModifier template, Double configured) {
        Entry entry = this.entries.get(attributeId);
        AttributeModifier current = instance.getModifier(template.id());
        // With no configured value the override ends: the earlier modifier is restored if ours is
        // still live, and the entry is forgotten.
        if (configured == null) {
            if (entry == null)
                return;
            if (current == entry.appliedReference && Objects.equals(current, entry.applied))
                restore(instance, entry);
            this.entries.remove(attributeId);
            return;
        }
        // For a new entry or a changed template id, whatever currently holds the id becomes the
        // native modifier; a native amount 2.0 with configured 5.0 records 2.0 and installs 5.0.
        if (entry == null || !entry.applied.id().equals(template.id())) {
            entry = new Entry(current, permanent(instance, current), null, null);
            this.entries.put(attributeId, entry);
        } else if (current != entry.appliedReference || !Objects.equals(current, entry.applied)) {
            entry.nativeModifier = current;
            entry.nativePermanent = permanent(instance, current);
        }

        AttributeModifier desired = new AttributeModifier(
                template.id(), configured, template.operation());
        // AttributeModifier equality covers id, amount and operation, so an identical live
        // modifier is left in place instead of being re-added.
        if (!desired.equals(current)) {
            instance.removeModifier(desired.id());
            instance.addPermanentModifier(desired);
        }
        entry.applied = desired;
        // The stored reference is read back from the instance so that later identity checks
        // compare against the object the instance holds.
        entry.appliedReference = instance.getModifier(desired.id());
    }

    private static boolean permanent(AttributeInstance instance, AttributeModifier modifier) {
        // AttributeInstance.save writes only permanent modifiers, so finding the id in its
        // "modifiers" list means the modifier is permanent.
        return modifier != null && instance.save().getList("modifiers", 10)
                .stream().anyMatch(tag -> ((CompoundTag) tag).getString("id")
                        .equals(modifier.id().toString()));
    }

    public CompoundTag save(LivingEntity owner) {
        CompoundTag tag = new CompoundTag();
        tag.putString("race", this.race);
        ListTag list = new ListTag();

        this.entries.forEach((attributeId, entry) -> {
            AttributeInstance instance = BuiltInRegistries.ATTRIBUTE.getHolder(attributeId)
                    .map(owner::getAttribute).orElse(null);
            AttributeModifier current = instance == null ? null : instance.getModifier(entry.applied.id());
            // Applies the same drift check as refresh before writing, so the saved native value
            // matches what is live now.
            if (current != entry.appliedReference || !Objects.equals(current, entry.applied)) {
                entry.nativeModifier = current;
                entry.nativePermanent = instance != null && permanent(instance, current);
            }

            CompoundTag item = new CompoundTag();
            item.putString("attribute", attributeId.toString());
            if (entry.nativeModifier != null)
                item.put("native", entry.nativeModifier.save());
            item.putBoolean("native_permanent", entry.nativePermanent);
            item.put("applied", entry.applied.save());
            list.add(item);
        });
        tag.put("entries", list);
        return tag;
    }

    public void load(CompoundTag tag, LivingEntity owner) {
        clear();
        this.race = tag.getString("race");
        // Type 10 is the NBT compound type, so entries of any other type are ignored.
        for (Tag item : tag.getList("entries", 10)) {
            CompoundTag data = (CompoundTag) item;
            try {
                ResourceLocation attributeId = ResourceLocation.parse(data.getString("attribute"));
                AttributeModifier applied = AttributeModifier.load(data.getCompound("applied"));
                AttributeModifier nativeModifier = data.contains("native", 10)
                        ? AttributeModifier.load(data.getCompound("native")) : null;
                // Entries with a missing applied modifier or a non-finite amount are dropped.
                if (applied == null || !Double.isFinite(applied.amount())
                        || nativeModifier != null && !Double.isFinite(nativeModifier.amount())) {
                    continue;
                }
                AttributeInstance instance = BuiltInRegistries.ATTRIBUTE.getHolder(attributeId)
                        .map(owner::getAttribute).orElse(null);
                AttributeModifier current = instance == null ? null : instance.getModifier(applied.id());
                this.entries.put(attributeId, new Entry(nativeModifier,
                        data.getBoolean("native_permanent"), applied,
                        applied.equals(current) ? current : null));
            } catch (RuntimeException exception) {
                // A bad entry is logged once per attribute string and skipped, while the other
                // entries still load.
                FrameworkControl.warnOnce("race-ledger:" + data.getString("attribute"), exception);
            }
        }
    }
}
