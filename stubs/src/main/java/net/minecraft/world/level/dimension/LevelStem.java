// Stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem: a dimension definition, only named as a registry element type.
package net.minecraft.world.level.dimension;

public final class LevelStem {
}
