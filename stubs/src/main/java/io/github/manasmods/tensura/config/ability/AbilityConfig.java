// Stand-in for Tensura's io.github.manasmods.tensura.config.ability.AbilityConfig: the ability config with its mutable learning section.
package io.github.manasmods.tensura.config.ability;

import io.github.manasmods.manascore.config.api.ManasConfig;
import io.github.manasmods.manascore.config.api.ManasSubConfig;

public class AbilityConfig extends ManasConfig {
    public Learning Learning = new Learning();

    public static class Learning extends ManasSubConfig {
        public int learningPointRequirement = 100;
        public int minBonus = 1, maxBonus = 3;
        public int failingPenaltyMin = 1, failingPenaltyMax = 5, failingPenaltyLevel = 0;
        public double failingPenaltyChance = 0.1;
    }
}
