// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureSet: a structure set, only named as a registry element type.
package net.minecraft.world.level.levelgen.structure;

public final class StructureSet {
}
