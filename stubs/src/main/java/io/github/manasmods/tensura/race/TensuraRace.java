// Stand-in for Tensura's io.github.manasmods.tensura.race.TensuraRace: a race with EP ranges and learnable skills; setting it (not by evolution) rolls fresh EP.
package io.github.manasmods.tensura.race;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

public abstract class TensuraRace extends ManasRace {
    public static final ResourceLocation DEFAULT_RACE_ID = ResourceLocation.fromNamespaceAndPath("tensura", "race");

    protected TensuraRace(Difficulty difficulty) { super(difficulty); }

    public abstract Pair<Double, Double> getBaseAuraRange();

    public abstract Pair<Double, Double> getBaseMagiculeRange();

    public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }

    // Learning-stage instances of the race's learnable skills the owner does not have yet.
    public void gainIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
        for (TensuraSkill skill : this.getIntrinsicLearnable(instance, entity)) {
            SkillAPI.getSkillsFrom(entity).learnSkill(skill.createLearningInstance(entity));
        }
    }

    @Override
    public void learnIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        super.learnIntrinsicSkills(instance, entity);
        gainIntrinsicLearnable(instance, entity);
    }

    @Override
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity, boolean evolution) {
        if (!evolution) resetExistenceData(entity);
    }

    // Rolls maximum Aura and Magicule inside the race's ranges and fills both.
    public void resetExistenceData(LivingEntity entity) {
        IExistence existence = TensuraStorages.getExistenceFrom(entity);
        existence.setAura(roll(entity, TensuraAttributes.MAX_AURA, getBaseAuraRange()));
        existence.setMagicule(roll(entity, TensuraAttributes.MAX_MAGICULE, getBaseMagiculeRange()));
        existence.markDirty();
    }

    private static double roll(LivingEntity entity, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> holder, Pair<Double, Double> range) {
        double value = range.getFirst() + entity.getRandom().nextDouble() * (range.getSecond() - range.getFirst());
        AttributeInstance attribute = entity.getAttribute(holder);
        if (attribute != null) attribute.setBaseValue(value);
        return value;
    }
}
