/*
 * Exposes the private stat-to-int map of a StatsCounter; the accessor returns the field itself, so
 * changes alter the counter's stored values.
 */
package com.garvelia.tensura_framework_control.mixin;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.stats.Stat;
import net.minecraft.stats.StatsCounter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(StatsCounter.class)
public interface FrameworkControlStatsAccess {
    @Accessor("stats") Object2IntMap<Stat<?>> frameworkControl$stats();
}
