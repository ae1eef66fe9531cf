// Stand-in for Tensura's io.github.manasmods.tensura.ability.subclass.ISpatialMovement: a skill that opens warp portals.
package io.github.manasmods.tensura.ability.subclass;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import net.minecraft.server.level.ServerPlayer;

public interface ISpatialMovement {
    int getSpatialMovementModeIndex();

    int getWarpCooldown(ManasSkillInstance instance, ServerPlayer player);
}
