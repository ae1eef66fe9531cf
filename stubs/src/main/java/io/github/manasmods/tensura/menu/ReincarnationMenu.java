// Stand-in for Tensura's io.github.manasmods.tensura.menu.ReincarnationMenu: the character-creation menu (race pool and selection), its config and the learning resistance granted on reincarnation.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.resist.ResistSkill;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;

public class ReincarnationMenu extends AbstractContainerMenu {
    public static final ReincarnationConfig CONFIG = ConfigRegistry.getConfig(ReincarnationConfig.class);
    public final DataSlot selectedManasRaceIndex = DataSlot.standalone();
    private boolean changeRaceOnly;
    private float customMaxAP, customMaxMP;
    private int racePool;

    public boolean isChangeRaceOnly() { return changeRaceOnly; }
    public float getCustomMaxAP() { return customMaxAP; }
    public float getCustomMaxMP() { return customMaxMP; }

    // Every registered race, in registration order.
    public List<ManasRace> getRacePool() {
        List<ManasRace> races = new ArrayList<>();
        RaceAPI.getRaceRegistry().forEach(races::add);
        return races;
    }

    // The first listed resistance the entity lacks, at the start of its own learning tier.
    public static void grantLearningResistance(LivingEntity entity) {
        for (String id : CONFIG.Skills.learnableResistances) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(ResourceLocation.parse(id));
            if (!(skill instanceof ResistSkill resistance) || SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent()) continue;
            ManasSkillInstance instance = resistance.createDefaultInstance();
            instance.setMastery(-resistance.getLearningPointRequirement());
            if (SkillAPI.getSkillsFrom(entity).learnSkill(instance)) return;
        }
    }

    public static class ReincarnationConfig extends ManasConfig {
        public Skills Skills = new Skills();

        public static class Skills extends ManasSubConfig {
            public List<String> learnableResistances = new ArrayList<>(List.of("tensura:cold_resistance"));
        }
    }
}
