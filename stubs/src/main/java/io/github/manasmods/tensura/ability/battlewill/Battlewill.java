// Stand-in for Tensura's io.github.manasmods.tensura.ability.battlewill.Battlewill: an Aura-driven fighting art.
package io.github.manasmods.tensura.ability.battlewill;

import io.github.manasmods.tensura.ability.TensuraSkill;

public class Battlewill extends TensuraSkill {
    public Battlewill(int modes, double auraCost, double magiculeCost) { super(modes, auraCost, magiculeCost); }
}
