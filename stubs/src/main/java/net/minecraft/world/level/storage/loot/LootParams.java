// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: the level and parameter set of one loot roll.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

public class LootParams {
    private final ServerLevel level;

    LootParams(ServerLevel level) { this.level = level; }

    public ServerLevel getLevel() { return level; }

    public static class Builder {
        private final ServerLevel level;

        public Builder(ServerLevel level) { this.level = level; }

        /**
         * Ignores contextParams, while Minecraft throws here if a required parameter is missing.
         */
        public LootParams create(LootContextParamSet contextParams) { return new LootParams(level); }
    }
}
