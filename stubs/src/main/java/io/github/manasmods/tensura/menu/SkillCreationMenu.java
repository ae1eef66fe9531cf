// Stand-in for Tensura's io.github.manasmods.tensura.menu.SkillCreationMenu: the creator's choice of a skill to create.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class SkillCreationMenu {
    private final ManasSkill creator;
    private final int mode;
    private final List<ResourceLocation> options;

    public SkillCreationMenu(int containerId, ManasSkill creator, int mode, List<ResourceLocation> options) {
        this.creator = creator;
        this.mode = mode;
        this.options = List.copyOf(options);
    }

    // Teaches the chosen skill for a while, then starts the creator's cooldown of this mode.
    public boolean clickMenuButton(Player player, int index) {
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ManasSkillInstance instance = storage.getSkill(creator).orElse(null);
        if (instance == null || instance.getCoolDown(mode) > 0 || index < 0 || index >= options.size()
                || !(creator instanceof IAbilityCreator ability) || !(player instanceof ServerPlayer serverPlayer)) return false;
        ManasSkill chosen = SkillAPI.getSkillRegistry().get(options.get(index));
        if (chosen == null) return false;
        if (storage.getSkill(chosen).isEmpty()) {
            ManasSkillInstance created = chosen.createDefaultInstance();
            created.setRemoveTime(6000);
            storage.learnSkill(created);
        }
        instance.getOrCreateTag().putString("CreatedSkill", options.get(index).toString());
        instance.setCoolDown(ability.getCreationCooldown(instance, serverPlayer), mode);
        return true;
    }
}
