/*
 * Checks on a disposable server world that Cold Resistance stays outside the framework's generic
 * learning-threshold rules. An administrator edit of its threshold must be rejected with no
 * revision change; a legacy value written straight into the rules file must load yet produce no
 * override. Native tier requirements, the factory baseline, the reincarnation grant and point
 * awards must all match native behaviour despite that rule. The finally block rewrites the
 * original rules, reloads them and discards the zombie.
 */
package com.garvelia.tensura_framework_control.validation;

import com.garvelia.tensura_framework_control.FrameworkControl;
import com.garvelia.tensura_framework_control.catalog.Catalog;
import com.garvelia.tensura_framework_control.catalog.CatalogEntry;
import com.garvelia.tensura_framework_control.catalog.SkillLearningCatalog;
import com.garvelia.tensura_framework_control.framework.FrameworkHooks;
import com.garvelia.tensura_framework_control.framework.LearningProgress;
import com.garvelia.tensura_framework_control.framework.SkillLearningSupport;
import com.garvelia.tensura_framework_control.rule.RuleStore;
import com.garvelia.tensura_framework_control.rule.Rules;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import io.github.manasmods.tensura.menu.ReincarnationMenu;

import java.nio.file.Path;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.server.MinecraftServer;

public final class ResistanceLearningSmoke {
    private ResistanceLearningSmoke() {}

    public static void run(MinecraftServer server) throws Exception {
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        // Requires the smoke property, the server thread, and a world folder named with the
        // framework-control- prefix, so rule files are only rewritten in a throwaway world.
        if (!Boolean.getBoolean("tensura_framework_control.smoke") || !server.isSameThread()
                || !world.getFileName().toString().startsWith("framework-control-")) {
            throw new IllegalStateException("Resistance smoke requires an opted-in disposable server world");
        }
        Zombie owner = EntityType.ZOMBIE.create(server.overworld());
        if (owner == null) throw new AssertionError("Missing resistance fixture");
        // Rule snapshot taken before any change; the finally block writes it back.
        Rules original = FrameworkControl.rules();
        var store = new RuleStore(world.resolve("serverconfig/tensura_framework_control/rules.json"));
        var id = ResourceLocation.parse("tensura:cold_resistance");
        if (!(SkillAPI.getSkillRegistry().get(id) instanceof ResistSkill resistance)) {
            throw new AssertionError("Missing native Cold Resistance");
        }
        var key = "skill:" + id;
        // Captured before any rule is written, so later checks compare against the untouched
        // native tier.
        int nativeTier = resistance.getLearningPointRequirement();
        try {
            owner.setNoAi(true);
            owner.setPersistenceRequired();
            owner.setPos(server.overworld().getSharedSpawnPos().getCenter().add(0, 3, 0));
            check(server.overworld().addFreshEntity(owner), "resistance fixture enters the native server lifecycle");
            // orElseThrow fails the run with NoSuchElementException if the catalog lacks the row
            // or its learning_required field.
            CatalogEntry.Field field = Catalog.build(server).stream().filter(row -> row.key().equals(key)).findFirst().orElseThrow().fields()
                    .stream().filter(value -> value.key().equals("learning_required")).findFirst().orElseThrow();
            check(SkillLearningCatalog.pausedResistanceThreshold(field), "actual resistance catalog exposes an explicit unsupported threshold");
            check(!SkillLearningSupport.threshold(resistance) && !SkillLearningSupport.gain(resistance), "resistance capability checks match its actual custom learning pipeline");
            ManasSkill flame = SkillAPI.getSkillRegistry().get(ResourceLocation.parse("tensura:black_flame"));
            check(SkillLearningSupport.threshold(flame) && SkillLearningSupport.gain(flame), "verified common learning entry points retain threshold and gain editing support");
            // The edit must throw IllegalArgumentException; the revision read before it must be
            // unchanged and no value stored.
            long revision = FrameworkControl.rules().revision();
            try {
                FrameworkControl.edit(2, revision, key, "learning_required", 31.0, "resistance-smoke");
                throw new AssertionError("Unsupported resistance threshold edit succeeded");
            } catch (IllegalArgumentException expected) {
                check(FrameworkControl.rules().revision() == revision && FrameworkControl.rules().get(key, "learning_required") == null,
                        "actual administrator resistance edit is rejected without saving or publishing");
            }
            // Bypasses the rejected edit path by writing the rule file directly, building the
            // legacy values from the original snapshot.
            store.write(original.change(key, "learning_required", 31.0).change(key, "learning_multiplier", 8.0));
            FrameworkControl.reload();
            check(Double.valueOf(31).equals(FrameworkControl.rules().get(key, "learning_required"))
                    && Double.valueOf(8).equals(FrameworkControl.rules().get(key, "learning_multiplier"))
                    && FrameworkHooks.learningOverride(resistance) == null,
                    "legacy resistance threshold is preserved but inactive after actual rule reload");
            check(resistance.getLearningPointRequirement() == nativeTier, "legacy common threshold cannot alter the cached resistance tier requirement");
            TensuraSkillInstance factory = resistance.createLearningInstance(owner);
            // The factory instance starts at minus the base config requirement, not at the
            // resistance's own tier.
            check(factory.getMastery() == -TensuraSkill.BASE_CONFIG.Learning.learningPointRequirement, "native common resistance factory retains its own original acquisition baseline");
            check(ReincarnationMenu.CONFIG.Skills.learnableResistances.contains(id.toString()), "resistance fixture is in the actual reincarnation learning list");
            ReincarnationMenu.grantLearningResistance(owner);
            var granted = SkillAPI.getSkillsFrom(owner).getSkill(resistance).orElseThrow();
            check(granted.getMastery() == -nativeTier, "actual reincarnation grant retains its distinct native resistance tier baseline");
            // Seeds mastery at -14 and stale ledger tags of 99 and 7; prepare must leave the
            // serialized instance identical and report zero excess.
            granted.setMastery(-14.0);
            granted.getOrCreateTag().putDouble("tensura_framework_control_learning_required", 99.0);
            granted.getOrCreateTag().putDouble("tensura_framework_control_learning_excess", 7.0);
            var before = granted.serialize(new CompoundTag());
            LearningProgress.prepare(granted);
            check(before.equals(granted.serialize(new CompoundTag())) && LearningProgress.excess(granted) == 0.0, "old common learning ledgers cannot rebase or add excess to resistance progress");
            // One point from -14 must give exactly -13, showing the legacy multiplier of 8 is not
            // applied.
            check(resistance.addLearnPoint(granted, owner, 0, 1.0) && granted.getMastery() == -13.0,
                    "actual native resistance learning awards only its real new point under a retained legacy rule");
            FrameworkControl.LOG.info("FRAMEWORK_CONTROL_RESISTANCE_LEARNING_BOUNDARY_PASS readonly rejected legacy_inactive native_factory native_reincarnation native_points");
        } finally {
            // The nested try ensures the zombie is discarded even if writing or reloading the
            // original rules throws.
            try { store.write(original); FrameworkControl.reload(); }
            finally { owner.discard(); }
        }
    }

    private static void check(boolean condition, String name) {
        if (!condition) throw new AssertionError(name);
        FrameworkControl.LOG.info("FRAMEWORK_CONTROL_CHECK_PASS {}", name);
    }
}
