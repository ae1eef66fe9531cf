// Stand-in for Tensura's io.github.manasmods.tensura.world.TensuraGameRules: Tensura's game rules.
package io.github.manasmods.tensura.world;

import net.minecraft.world.level.GameRules;

public final class TensuraGameRules {
    public static final GameRules.Key<GameRules.IntegerValue> EP_GAIN_MULTIPLIER =
            GameRules.register("tensuraEpGainMultiplier", GameRules.Category.MISC, GameRules.IntegerValue.create(100));

    private TensuraGameRules() {}
}
