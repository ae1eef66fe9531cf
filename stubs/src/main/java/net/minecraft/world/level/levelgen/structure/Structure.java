// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.Structure: a structure's biomes and spawn overrides (no generation).
package net.minecraft.world.level.levelgen.structure;

import java.util.Map;
import net.minecraft.core.HolderSet;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.biome.Biome;

public class Structure {
    private final StructureSettings settings;

    public Structure(StructureSettings settings) { this.settings = settings; }

    public HolderSet<Biome> biomes() { return settings.biomes(); }
    public Map<MobCategory, StructureSpawnOverride> spawnOverrides() { return settings.spawnOverrides(); }

    /**
     * Unlike Minecraft's, these settings lack the generation step and terrain adaptation.
     */
    public record StructureSettings(HolderSet<Biome> biomes, Map<MobCategory, StructureSpawnOverride> spawnOverrides) {}
}
