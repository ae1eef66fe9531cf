// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSet: the set of parameters a loot roll supplies.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSet {}
