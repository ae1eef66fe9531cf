// Stand-in content: the Tensura races of the stand-in, registered in RaceAPI's registry when this class loads.
package io.github.manasmods.tensura.registry.race;

import dev.architectury.registry.registries.RegistrySupplier;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.race.template.DefaultRace;
import io.github.manasmods.tensura.registry.skill.TensuraSkills;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public final class TensuraRaces {
    public static final RegistrySupplier<ManasRace> HUMAN = register("human", HumanRace::new);
    public static final RegistrySupplier<ManasRace> ENLIGHTENED_HUMAN = register("enlightened_human", EnlightenedHumanRace::new);
    public static final RegistrySupplier<ManasRace> SLIME = register("slime", SlimeRace::new);

    private TensuraRaces() {}

    private static RegistrySupplier<ManasRace> register(String name, Supplier<ManasRace> race) {
        return RaceAPI.getRaceRegistry().register(ResourceLocation.fromNamespaceAndPath("tensura", name), race);
    }

    static final class HumanRace extends DefaultRace {
        HumanRace() {
            super(Difficulty.EASY, 100, 300, 100, 300);
            addAttributeModifier(Attributes.ATTACK_DAMAGE, DEFAULT_RACE_ID, 1.0, AttributeModifier.Operation.ADD_VALUE);
        }

        @Override public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
            return List.of(TensuraSkills.COLD_RESISTANCE.get());
        }
    }

    static final class EnlightenedHumanRace extends DefaultRace {
        EnlightenedHumanRace() {
            super(Difficulty.INTERMEDIATE, 1000, 3000, 1000, 3000);
            addAttributeModifier(Attributes.ATTACK_DAMAGE, DEFAULT_RACE_ID, 3.0, AttributeModifier.Operation.ADD_VALUE);
        }

        @Override public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
            return List.of(TensuraSkills.MAGIC_SENSE.get());
        }

        @Override public List<TensuraSkill> getIntrinsicLearnable(ManasRaceInstance instance, LivingEntity entity) {
            return List.of(TensuraSkills.COLD_RESISTANCE.get());
        }
    }

    static final class SlimeRace extends DefaultRace {
        SlimeRace() { super(Difficulty.HARD, 50, 150, 300, 800); }

        @Override public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
            return List.of(TensuraSkills.ABSORB_AND_DISSOLVE.get(), TensuraSkills.SELF_REGENERATION.get());
        }
    }
}
