// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: a mob's navigator; no pathfinding runs.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;

public class PathNavigation {
    protected final Mob mob;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean isStableDestination(BlockPos pos) { return true; }
}
