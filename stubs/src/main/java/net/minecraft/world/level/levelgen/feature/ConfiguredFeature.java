// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.ConfiguredFeature: a configured feature, only named as a registry element type.
package net.minecraft.world.level.levelgen.feature;

public final class ConfiguredFeature<FC, F> {
}
