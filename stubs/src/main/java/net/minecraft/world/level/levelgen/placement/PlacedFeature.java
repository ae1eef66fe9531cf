// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature: a placed feature, only named as a registry element type.
package net.minecraft.world.level.levelgen.placement;

public final class PlacedFeature {
}
