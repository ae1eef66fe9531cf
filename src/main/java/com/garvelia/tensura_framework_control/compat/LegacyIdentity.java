/*
 * Migrates data stored under the old mod id to the current id. Rules are copied only when no
 * current rules file exists; skill NBT keys are renamed in place; the EP bonus is read from either
 * key.
 */
package com.garvelia.tensura_framework_control.compat;

import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;

/** Translates legacy-save identity into the current one. */
public final class LegacyIdentity {
    public static final String OLD_ID = "tensura_nexus";
    public static final String CURRENT_ID = "tensura_framework_control";

    private static final String[] SKILL_SUFFIXES = {
        "mastery_rewarded",
        "reward_tracking",
        "learning_required",
        "learning_excess"
    };

    private LegacyIdentity() {
    }

    public static boolean importRules(
        Path world,
        RuleStore destination,
        Consumer<Rules> validate
    ) throws IOException {
        // An existing destination is never overwritten. The old rules go through validate before
        // the write, so a validator that throws prevents the copy.
        if (Files.exists(destination.path())) return false;
        Path oldFile = world.resolve("serverconfig").resolve(OLD_ID).resolve("rules.json");
        if (!Files.exists(oldFile)) return false;
        Rules previous = new RuleStore(oldFile).read();
        validate.accept(previous);
        destination.write(previous);
        return true;
    }

    public static boolean importSkillTag(CompoundTag tag) {
        boolean changed = false;
        for (String suffix : SKILL_SUFFIXES) {
            String oldKey = OLD_ID + "_" + suffix;
            String newKey = CURRENT_ID + "_" + suffix;
            if (!tag.contains(oldKey)) continue;
            // When both keys exist, the current value wins and the old one is dropped; copy()
            // gives the new entry its own tag.
            if (!tag.contains(newKey)) tag.put(newKey, tag.get(oldKey).copy());
            tag.remove(oldKey);
            changed = true;
        }
        // True whenever an old key was found, even if only its removal changed the tag.
        return changed;
    }

    /** Prefers the current key, falling back to the legacy one; non-finite or negative values read as zero. */
    public static double readAppliedEP(CompoundTag tag) {
        String key = CURRENT_ID + "_ep_bonus";
        double value = tag.getDouble(tag.contains(key) ? key : OLD_ID + "_ep_bonus");
        return Double.isFinite(value) && value >= 0.0 ? value : 0.0;
    }
}
