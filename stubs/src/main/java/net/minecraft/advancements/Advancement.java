// Stand-in for Minecraft's net.minecraft.advancements.Advancement: an advancement (only its criteria requirements).
package net.minecraft.advancements;

public record Advancement(AdvancementRequirements requirements) {}
