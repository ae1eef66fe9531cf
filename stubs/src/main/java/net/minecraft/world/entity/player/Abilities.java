// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: a player's ability flags.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable, flying, mayfly, instabuild, mayBuild = true;
}
