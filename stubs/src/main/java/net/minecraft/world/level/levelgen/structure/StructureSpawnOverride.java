// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSpawnOverride: spawns a structure forces in one category.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.level.biome.MobSpawnSettings;

public record StructureSpawnOverride(WeightedRandomList<MobSpawnSettings.SpawnerData> spawns) {}
