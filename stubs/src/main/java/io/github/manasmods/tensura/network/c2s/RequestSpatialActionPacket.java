// Stand-in for Tensura's io.github.manasmods.tensura.network.c2s.RequestSpatialActionPacket: a request to open a warp portal with a spatial skill.
package io.github.manasmods.tensura.network.c2s;

import dev.architectury.networking.NetworkManager;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.subclass.ISpatialMovement;
import io.github.manasmods.tensura.entity.magic.misc.WarpPortalEntity;
import io.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import net.minecraft.server.level.ServerPlayer;

public record RequestSpatialActionPacket(ManasSkill skill, double x, double y, double z, String dimension, boolean teleport) {
    public static RequestSpatialActionPacket getPortalPacket(ManasSkill skill, double x, double y, double z, String dimension, boolean teleport) {
        return new RequestSpatialActionPacket(skill, x, y, z, dimension, teleport);
    }

    // Opens a portal at the requested place and starts the cooldown of the movement mode.
    public void handle(NetworkManager.PacketContext context) {
        if (!(context.getPlayer() instanceof ServerPlayer player) || !(skill instanceof ISpatialMovement movement)) return;
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
        int mode = movement.getSpatialMovementModeIndex();
        if (instance == null || instance.getCoolDown(mode) > 0) return;
        // This stub ignores dimension and teleport: the portal always opens in the player's
        // current level and no one is moved, while Tensura's handler acts on both fields.
        WarpPortalEntity portal = TensuraEntityTypes.WARP_PORTAL.create(player.serverLevel());
        portal.setPos(x, y, z);
        player.serverLevel().addFreshEntity(portal);
        instance.setCoolDown(movement.getWarpCooldown(instance, player), mode);
    }
}
