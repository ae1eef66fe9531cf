// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: a dimension type, only named as a registry element type.
package net.minecraft.world.level.dimension;

public final class DimensionType {
}
