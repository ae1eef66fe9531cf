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
    // Plain biome colours (the stand-in has no per-biome special effects).
    public int getSkyColor() { return 0x78A7FF; }
    public int getFogColor() { return 0xC0D8FF; }
    public int getWaterColor() { return 0x3F76E4; }
    public int getGrassColor(double x, double z) { return 0x91BD59; }
}
