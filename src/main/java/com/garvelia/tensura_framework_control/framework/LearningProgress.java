/*
 * Keeps a learning skill's negative mastery consistent when its required learning points change,
 * storing the requirement and any surplus in the instance tag. created records the requirement a
 * fresh learning instance started with, and prepare rescales progress to the current override or
 * native requirement. acquisitionForMerge re-expresses a new acquisition in an existing instance's
 * threshold, and committed drops the surplus. All of it applies only to skills that
 * SkillLearningSupport.threshold accepts.
 */
package com.garvelia.tensura_framework_control.framework;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;

import net.minecraft.nbt.CompoundTag;

public final class LearningProgress {
    private static final String REQUIRED = "tensura_framework_control_learning_required";
    private static final String EXCESS = "tensura_framework_control_learning_excess";

    private LearningProgress() {}

    public static void created(ManasSkillInstance instance) {
        if (!SkillLearningSupport.threshold(instance.getSkill())) return;
        if (instance.getMastery() < 0) {
            ProgressHooks.track(instance);
            // Mastery -100 stores a requirement of 100, so points earned always equal the
            // requirement plus the mastery.
            instance.getOrCreateTag().putDouble(REQUIRED, -instance.getMastery());
            instance.markDirty();
        }
    }

    public static void prepare(ManasSkillInstance instance) {
        if (!SkillLearningSupport.threshold(instance.getSkill())) return;
        if (instance.getMastery() >= 0) return;
        Integer override = FrameworkHooks.learningOverride(instance.getSkill());
        if (override == null && (instance.getTag() == null || !instance.getTag().contains(REQUIRED)))
            return;
        CompoundTag tag = instance.getOrCreateTag();
        double nativeRequired = TensuraSkill.BASE_CONFIG.Learning.learningPointRequirement;
        double oldRequired = tag.contains(REQUIRED)
                ? tag.getDouble(REQUIRED) : nativeRequired;
        double requested = override == null ? nativeRequired : override;
        // Points earned so far are recovered from the old requirement: with REQUIRED 100, mastery
        // -40 and no excess, earned is 60.
        double earned = oldRequired + instance.getMastery() + tag.getDouble(EXCESS);
        double remaining = earned - requested;
        // Stored mastery stays strictly negative so the skill remains in learning. With requested
        // 50, the example gives remaining 10, stored -ulp(50) and about 10 kept as excess. With
        // requested 200, it gives stored -140 and excess 0.
        double stored = Math.min(-Math.ulp(requested), remaining);
        tag.putDouble(REQUIRED, requested);
        tag.putDouble(EXCESS, remaining - stored);
        if (instance.getMastery() != stored) instance.setMastery(stored);
        instance.markDirty();
    }

    public static double excess(ManasSkillInstance instance) {
        if (!SkillLearningSupport.threshold(instance.getSkill()))return 0.0D;
        return instance.getTag() == null ? 0.0D : instance.getTag().getDouble(EXCESS);
    }

    public static ManasSkillInstance acquisitionForMerge(
            ManasSkillInstance incoming, ManasSkillInstance existing) {
        if (existing == null || existing == incoming || existing.getSkill() != incoming.getSkill()
                || !SkillLearningSupport.threshold(incoming.getSkill())
                || incoming.getOwningStorage() != null
                || incoming.getRemoveTime() != -1 || existing.getRemoveTime() != -1
                || existing.getMastery() >= 0 || !Double.isFinite(existing.getMastery())) return incoming;
        CompoundTag acquisitionTag = incoming.getTag();
        if (acquisitionTag == null || !acquisitionTag.contains(REQUIRED)) return incoming;
        double acquisitionRequired = acquisitionTag.getDouble(REQUIRED);
        // Only an untouched acquisition qualifies: a positive finite requirement, mastery exactly
        // its negative, and no excess.
        if (acquisitionRequired <= 0 || !Double.isFinite(acquisitionRequired)
                || incoming.getMastery() != -acquisitionRequired
                || acquisitionTag.getDouble(EXCESS) != 0) return incoming;
        CompoundTag existingTag = existing.getTag();
        double oldRequired = existingTag != null && existingTag.contains(REQUIRED)
                ? existingTag.getDouble(REQUIRED)
                : TensuraSkill.BASE_CONFIG.Learning.learningPointRequirement;
        double oldExcess = existingTag == null ? 0.0D : existingTag.getDouble(EXCESS);
        if (oldRequired <= 0 || !Double.isFinite(oldRequired) || oldExcess < 0 || !Double.isFinite(oldExcess))
            return incoming;
        // Adds the excess back as extra deficit; REQUIRED 100 with excess 0 gives -100, and an
        // incoming mastery already equal to that is returned as is.
        double reconstructed = -oldRequired - oldExcess;
        if (!Double.isFinite(reconstructed) || reconstructed == incoming.getMastery()) return incoming;

        // Copy of the incoming acquisition, expressed in the existing skill's learning threshold.
        ManasSkillInstance comparable =
                ManasSkillInstance.fromNBT(incoming.toNBT());
        comparable.setMastery(reconstructed);
        comparable.getOrCreateTag().putDouble(REQUIRED, oldRequired);
        return comparable;
    }

    public static void committed(ManasSkillInstance instance) {
        if (!SkillLearningSupport.threshold(instance.getSkill())) return;
        if (instance.getTag() != null) {
            // Surplus is discarded once the instance is committed, so later prepare calls work
            // from REQUIRED and mastery alone.
            instance.getTag().remove(EXCESS);
            instance.markDirty();
        }
    }
}
