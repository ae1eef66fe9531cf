// Stand-in for Minecraft's net.minecraft.advancements.AdvancementRequirements: groups of criteria, one of each group needed.
package net.minecraft.advancements;

import java.util.List;

public record AdvancementRequirements(List<List<String>> requirements) {
    public boolean test(java.util.function.Predicate<String> obtained) {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) if (group.stream().noneMatch(obtained)) return false;
        return true;
    }
}
