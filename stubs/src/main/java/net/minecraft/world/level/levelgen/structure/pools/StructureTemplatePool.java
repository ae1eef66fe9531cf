// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool: a jigsaw template pool, only named as a registry element type.
package net.minecraft.world.level.levelgen.structure.pools;

public final class StructureTemplatePool {
}
