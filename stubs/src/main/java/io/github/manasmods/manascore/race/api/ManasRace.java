// Stand-in for ManasCore's io.github.manasmods.manascore.race.api.ManasRace: a registered race with attribute modifiers and intrinsic skills.
package io.github.manasmods.manascore.race.api;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class ManasRace {
    private final Difficulty difficulty;
    private final Map<Holder<Attribute>, AttributeTemplate> attributeModifiers = new LinkedHashMap<>();

    public ManasRace(Difficulty difficulty) { this.difficulty = difficulty; }

    public ResourceLocation getRegistryName() { return RaceAPI.getRaceRegistry().getId(this); }

    public Component getName() {
        ResourceLocation id = getRegistryName();
        return Component.translatable(id == null ? "race.unregistered" : "race." + id.getNamespace() + "." + id.getPath());
    }

    public Difficulty getDifficulty() { return difficulty; }

    public ManasRace addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeTemplate(id, amount, operation));
        return this;
    }

    public Map<Holder<Attribute>, AttributeTemplate> getAttributeModifiers() { return attributeModifiers; }

    public ManasRaceInstance createDefaultInstance() { return new ManasRaceInstance(this); }

    public List<ManasSkill> getIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) { return List.of(); }

    // Called by the race storage once the race is set, before the intrinsic skills are granted.
    public void onRaceSet(ManasRaceInstance instance, LivingEntity entity, boolean evolution) {}

    // Learns every intrinsic skill the owner does not have yet and records it on the instance.
    public void learnIntrinsicSkills(ManasRaceInstance instance, LivingEntity entity) {
        for (ManasSkill skill : instance.getIntrinsicSkills(entity)) {
            if (SkillAPI.getSkillsFrom(entity).learnSkill(skill.createDefaultInstance())) instance.addIntrinsicSkill(skill);
        }
    }

    public enum Difficulty {
        EASY, INTERMEDIATE, HARD;

        public Component asText() { return Component.translatable("manascore.race.difficulty." + name().toLowerCase(java.util.Locale.ROOT)); }
    }

    public record AttributeTemplate(ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        public AttributeModifier create() { return new AttributeModifier(id, amount, operation); }
    }
}
