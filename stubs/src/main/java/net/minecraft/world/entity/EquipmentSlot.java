// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot: the equipment slots of a living body.
package net.minecraft.world.entity;

public enum EquipmentSlot { MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY }
