// Stand-in for Tensura's io.github.manasmods.tensura.race.template.DefaultRace: a Tensura race with fixed base Aura/Magicule ranges.
package io.github.manasmods.tensura.race.template;

import com.mojang.datafixers.util.Pair;
import io.github.manasmods.tensura.race.TensuraRace;

public class DefaultRace extends TensuraRace {
    private final double auraMin, auraMax, magiculeMin, magiculeMax;

    public DefaultRace(Difficulty difficulty, double auraMin, double auraMax, double magiculeMin, double magiculeMax) {
        super(difficulty);
        this.auraMin = auraMin;
        this.auraMax = auraMax;
        this.magiculeMin = magiculeMin;
        this.magiculeMax = magiculeMax;
    }

    @Override public Pair<Double, Double> getBaseAuraRange() { return Pair.of(auraMin, auraMax); }

    @Override public Pair<Double, Double> getBaseMagiculeRange() { return Pair.of(magiculeMin, magiculeMax); }
}
