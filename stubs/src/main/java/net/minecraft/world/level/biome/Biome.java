// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: a biome's climate and spawn settings (no generation).
package net.minecraft.world.level.biome;

public final class Biome {
    private final float temperature;
    private final boolean precipitation;
    private final MobSpawnSettings mobSettings;

    public Biome(float temperature, boolean precipitation, MobSpawnSettings mobSettings) {
        this.temperature = temperature;
        this.precipitation = precipitation;
        this.mobSettings = mobSettings;
    }

    public float getBaseTemperature() { return temperature; }
    public boolean hasPrecipitation() { return precipitation; }
    public MobSpawnSettings getMobSettings() { return mobSettings; }
}
