/*
 * Keeps the per-entity record of whether the mob skill policy has been applied and which policy
 * snapshot was used, and writes it to and reads it from NBT. initialized blocks a second
 * application. knownExisting marks entities that were captured or loaded, so that fresh can no
 * longer reset them.
 */
package com.garvelia.tensura_framework_control.framework;

import com.garvelia.tensura_framework_control.rule.RaceSkillPolicy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

public final class MobSkillState {
    public static final String KEY = "tensura_framework_control_mob_skill_policy";
    private boolean initialized;
    private boolean knownExisting;
    private RaceSkillPolicy policy = RaceSkillPolicy.empty();

    public boolean initialized() {
        return initialized;
    }

    public RaceSkillPolicy policy() {
        return policy;
    }

    /**
     * Records the applied policy and marks the entity both initialized and known to exist.
     */
    public void capture(RaceSkillPolicy snapshot) {
        knownExisting = true;
        initialized = true;
        policy = snapshot;
    }

    public void existing() {
        knownExisting = true;
        initialized = true;
    }

    /**
     * Only an entity never captured or loaded goes back to uninitialized with an empty policy.
     */
    public void fresh() {
        if (!knownExisting) {
            initialized = false;
            policy = RaceSkillPolicy.empty();
        }
    }

    public CompoundTag save(String entityId) {
        CompoundTag tag = new CompoundTag();
        // The schema number and entity id are stored so that loaded can reject a snapshot that
        // does not match.
        tag.putInt("schema", 1);
        tag.putString("entity", entityId);
        tag.putBoolean("initialized", initialized);
        write(tag, "intrinsicAdd", policy.intrinsicAdd());
        write(tag, "intrinsicRemove", policy.intrinsicRemove());
        write(tag, "learnableAdd", policy.learnableAdd());
        write(tag, "learnableRemove", policy.learnableRemove());
        return tag;
    }

    public void loaded(CompoundTag parent, String entityId) {
        // An entity read from disk is always initialized, even without a saved snapshot, so it
        // never receives the policy a second time.
        initialized = true;
        policy = RaceSkillPolicy.empty();
        if (!parent.contains(KEY, 10))
            return;
        knownExisting = true;
        CompoundTag tag = parent.getCompound(KEY);
        // A schema or entity mismatch leaves the empty policy in place while the entity stays
        // initialized.
        if (tag.getInt("schema") != 1 || !entityId.equals(tag.getString("entity")))
            return;
        try {
            policy = new RaceSkillPolicy(read(tag, "intrinsicAdd"), read(tag, "intrinsicRemove"),
                    read(tag, "learnableAdd"), read(tag, "learnableRemove"));
        } catch (IllegalArgumentException exception) {
            // A list over the size limit, or a policy the constructor rejects, falls back to an
            // empty policy.
            policy = RaceSkillPolicy.empty();
        }
    }

    private static void write(CompoundTag tag, String key, List<String> values) {
        ListTag list = new ListTag();
        for (String value : values)
            list.add(StringTag.valueOf(value));
        tag.put(key, list);
    }

    private static List<String> read(CompoundTag tag, String key) {
        // Type 8 is the NBT string type, so only string lists are read.
        ListTag list = tag.getList(key, 8);
        if (list.size() > 1024)
            throw new IllegalArgumentException("Oversized monster skill snapshot");
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++)
            values.add(list.getString(i));
        return values;
    }
}
