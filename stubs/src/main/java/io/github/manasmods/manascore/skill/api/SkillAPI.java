// Stand-in for ManasCore's io.github.manasmods.manascore.skill.api.SkillAPI: the skill registry and each entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;
import dev.architectury.registry.registries.RegistrarManager;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public final class SkillAPI {
    private static final Registrar<ManasSkill> SKILLS = RegistrarManager.get("manascore")
            .<ManasSkill>builder(ResourceLocation.fromNamespaceAndPath("manascore", "skills")).syncToClients().build();
    private static final Map<LivingEntity, SkillStorage> STORAGES = new WeakHashMap<>();

    static {
        // The game content registers its skills when its holder class loads.
        try { Class.forName("io.github.manasmods.tensura.registry.skill.TensuraSkills"); }
        catch (ClassNotFoundException absent) { /* no content */ }
    }

    private SkillAPI() {}

    public static Registrar<ManasSkill> getSkillRegistry() { return SKILLS; }

    public static SkillStorage getSkillsFrom(LivingEntity entity) {
        synchronized (STORAGES) { return STORAGES.computeIfAbsent(entity, SkillStorage::new); }
    }
}
