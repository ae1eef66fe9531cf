// Stand-in for Tensura's io.github.manasmods.tensura.ability.skill.Skill: a Tensura skill (unique, intrinsic, resistance...) with its own mastery goal.
package io.github.manasmods.tensura.ability.skill;

import io.github.manasmods.tensura.ability.TensuraSkill;
import java.util.Locale;
import net.minecraft.network.chat.Component;

public class Skill extends TensuraSkill {
    private final int maxMastery;

    public Skill(int modes, double auraCost, double magiculeCost, int maxMastery) {
        super(modes, auraCost, magiculeCost);
        this.maxMastery = maxMastery;
    }

    @Override public int getMaxMastery() { return maxMastery; }

    public SkillType getType() { return SkillType.COMMON; }

    public enum SkillType {
        COMMON, EXTRA, INTRINSIC, UNIQUE, ULTIMATE, RESISTANCE;

        public String getNamespace() { return name().toLowerCase(Locale.ROOT); }
        public Component getName() { return Component.translatable("tensura.skill_type." + getNamespace()); }
    }
}
