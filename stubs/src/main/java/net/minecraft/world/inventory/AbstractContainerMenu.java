// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: the menu a player has open (no slots here).
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {}
