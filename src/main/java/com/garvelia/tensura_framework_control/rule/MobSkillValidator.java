package com.garvelia.tensura_framework_control.rule;

import com.garvelia.tensura_framework_control.catalog.CatalogEntry;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;

/** Checks the mob skill rosters of rules: the same contract as the race rosters, for entity types with a catalog row. */
public final class MobSkillValidator {
    private MobSkillValidator() {}

    /** The criteria of the catalog's mob rows: a registered entity type other than the player with default attributes. */
    public static boolean registeredMob(String entityId) {
        ResourceLocation id = ResourceLocation.tryParse(entityId);
        if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) return false;
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        return type != EntityType.PLAYER && DefaultAttributes.hasSupplier(type);
    }

    public static boolean registeredSkill(String skillId) { return RaceSkillValidator.registeredSkill(skillId); }

    public static boolean learnableSkill(String skillId) { return RaceSkillValidator.learnableSkill(skillId); }

    public static void validate(Rules rules, boolean tolerateInactive) {
        RaceSkillValidator.validate(rules.mobSkills(), "mob:", MobSkillValidator::registeredMob, null, tolerateInactive);
    }

    public static void validate(Rules rules, List<CatalogEntry> catalog, boolean tolerateInactive) {
        RaceSkillValidator.validate(rules.mobSkills(), "mob:", MobSkillValidator::registeredMob, catalog, tolerateInactive);
    }
}
