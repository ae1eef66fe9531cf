// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: factory of the damage sources the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final Holder<DamageType> PLAYER_ATTACK = Holder.direct(new DamageType("player", 0.1F));

    public DamageSources(RegistryAccess registryAccess) {}

    public DamageSource playerAttack(Player player) { return new DamageSource(PLAYER_ATTACK, player); }
}
